/*
 * Runs one background thread that takes integer event ids from a queue and turns each into
 * actions. On start, it first reports the result of a firmware update, using the notice that
 * writeUpdateNotice leaves on disk. Each event then goes to every registered listener. Unless its
 * id lies in 32768–40959, the event is also matched to an action list from DeviceConfig, whose
 * entries send SMS through deliver or dispatchAction, publish to endpoints or message the
 * configurator. Texts pass through expandPlaceholders first. Callers post with postEvent and must
 * start the thread with startLoop, not start, so the loop flag is set.
 */
package com.dornelia.config;

import java.util.Date;
import java.util.Vector;

import unnamed.ConfigSection;
import unnamed.ConnectionOwner;
import unnamed.DateUtil;
import unnamed.ActionEntry;
import unnamed.ActionList;
import unnamed.FileUtils;
import unnamed.GsmCharset;
import unnamed.HexFormat;
import unnamed.MessageQueue;
import unnamed.ModemController;
import unnamed.UserEntry;
import unnamed.UserGroup;
import unnamed.SlaveProtocolThread;
import unnamed.SmsMessage;
import unnamed.SmsSettings;
import unnamed.TaggedValue;
import unnamed.Utils;

public final class EventDispatcher extends Thread {

	/**
	 * Holds boxed Integer event ids; postEvent fills it and run() drains it on this thread.
	 */
	public MessageQueue eventQueue;
	/**
	 * Read by run() on every pass; startLoop sets it before the thread starts and stopLoop clears
	 * it.
	 */
	private boolean running = false;
	private static EventDispatcher instance = null;
	/**
	 * ValueListener objects that receive every event id, including ids in the range that triggers
	 * no actions.
	 */
	private final Vector listeners;

	public EventDispatcher() {
		this.eventQueue = new MessageQueue();
		this.listeners = new Vector();
	}

	/**
	 * Creates the shared dispatcher on first call; EventScheduler posts its events through this
	 * instance.
	 */
	public static EventDispatcher getInstance() {
		if (EventDispatcher.instance == null) {
			EventDispatcher.instance = new EventDispatcher();
		}
		return EventDispatcher.instance;
	}

	/**
	 * Prints only when logLevel is 4 or lower, so the levels 0, 2 and 4 used in this class are all
	 * printed.
	 */
	private static void log(final String msg, final int logLevel) {
		if (4 >= logLevel) {
			Utils.log("@EventProc", msg);
		}
	}

	public final void startLoop() {
		this.running = true;
		this.start();
	}

	/**
	 * The interrupt wakes run() from eventQueue.take(), and the InterruptedException leads back to
	 * the running check, so the loop ends without needing another event.
	 */
	public final void stopLoop() {
		this.running = false;
		this.interrupt();
	}

	public final void run() {
		// The notice is deleted right after reading, so a result is reported on one start only.
		// With no notice, state stays 0. Otherwise it is 1 when the stored version differs from
		// Main.PRODUCT_VERSION (the new firmware runs) and -1 when they match.
		final FirmwareUpdateState firmwareUpdateState = new FirmwareUpdateState();
		final Vector sections = Utils.readSections("file:///A:/update_notify.ini");
		FileUtils.deleteFile("file:///A:/update_notify.ini");
		if (sections == null) {
			firmwareUpdateState.state = 0;
		}
		else {
			// Used when the notice has no "before" section or lacks these keys; a "?" originator
			// is still passed to sendMessage.
			String oldVersion = "?";
			String originator = "?";
			for (int i = 0; i < sections.size(); ++i) {
				final ConfigSection configSection = (ConfigSection) sections.elementAt(i);
				if (configSection.name.equals("before")) {
					oldVersion = configSection.getString("version_old", oldVersion);
					originator = configSection.getString("originator", originator);
				}
			}
			firmwareUpdateState.originator = originator;
			firmwareUpdateState.oldVersion = oldVersion;
			if (!oldVersion.equals(Main.PRODUCT_VERSION)) {
				firmwareUpdateState.state = 1;
			}
			else {
				firmwareUpdateState.state = -1;
			}
		}
		
		
		if (firmwareUpdateState.state != 0) {
			log("Start after firmware update. Waiting before sending result.", 0);
			switch (firmwareUpdateState.state) {
			case 1:
				log("Start after firmware update. Result: SUCCESS", 0);
				sendMessage(firmwareUpdateState.originator, DeviceConfig.deviceProfile.updateSuccessText);
				// Record type 32 keeps the originator with a leading quote and the versions as
				// old->new, for example "update success, 1.2->1.3".
				FileLogger.getInstance().addRecord(32, new StringBuffer("'").append(firmwareUpdateState.originator).toString(), new StringBuffer("update success, ").append(firmwareUpdateState.oldVersion).append("->" + Main.PRODUCT_VERSION).toString());
				break;
			case -1:
				log(new StringBuffer("Start after firmware update. Result: FAIL, old=").append(firmwareUpdateState.oldVersion).append(" current=" + Main.PRODUCT_VERSION).toString(), 0);
				sendMessage(firmwareUpdateState.originator, DeviceConfig.deviceProfile.updateFailedText);
				FileLogger.getInstance().addRecord(32, new StringBuffer("'").append(firmwareUpdateState.originator).toString(), new StringBuffer("update failed, ").append(firmwareUpdateState.oldVersion).append("->" + Main.PRODUCT_VERSION).toString());
				break;
			}
		}
		
		// Runs once: when running turns false the inner loop exits and break leads to the final
		// log line.
		while (true) {
		    while (running) {
                try {
                    final int eventId;
                    try {
                        // An interrupt skips back to the running check, which is how stopLoop ends
                        // the thread.
                        eventId = (Integer) eventQueue.take();
                    }
                    catch (InterruptedException ie) {
                        continue;
                    }
                    // Listeners see every id before any filtering. An exception from one skips the
                    // rest of this event but is caught below, so the loop goes on.
                    for (int j = 0; j < listeners.size(); ++j) {
                        ((ValueListener) listeners.elementAt(j)).onValue(eventId);
                    }
                    // Ids 32768 through 40959 stop after the listeners. All others are logged,
                    // recorded as type 2 and looked up in DeviceConfig.
                    if (eventId < 32768 || eventId > 40959) {
                        ActionList actionList = DeviceConfig.findActionList(eventId);
                        log(new StringBuffer("Event - eid=").append(eventId).append(" ev=").append(actionList).toString(), 4);
                        FileLogger.getInstance().addRecord(2, new StringBuffer("0x").append(HexFormat.toHex(eventId, 4)).toString(), ActionList.toDescription(eventId));
                        // Events 0x13xx without own actions fall back to the 0x12xx action list
                        if ((eventId & 0xFF00) == 0x1300 && actionList == null) {
                            // For example, 0x1305 uses the list of 0x1205. The next test checks
                            // the original id, so a 0x13xx event never takes the output branch and
                            // is discarded when neither list exists.
                            actionList = DeviceConfig.findActionList((eventId & 0xFF) | 0x1200);
                        }
                        // A 0x12xx event with no list, or with a disabled and empty list,
                        // activates an output instead of running actions. Example: 0x1203 whose
                        // user 3 has outputNumber 2 activates output index 1. User index 255 has
                        // no user entry and uses output index 2 only when general flag 0x8 is set.
                        if (((eventId & 0xFF00) == 0x1200 && (actionList == null || ((actionList.flags & 0x1) != 0x0 && actionList.actions.size() == 0)))) {
                            final int userIndex = eventId & 0xFF;
                            int outputIndex = -1;
                            if (userIndex != 255) {
                                // outputNumber 0 gives outputIndex = -1, so no output is activated.
                                outputIndex = ((UserEntry) DeviceConfig.users.elementAt(userIndex)).outputNumber - 1;
                            }
                            else if ((DeviceConfig.general.flags & 0x8) != 0x0) {
                                outputIndex = 2;
                            }
                            if (outputIndex >= 0) {
                                AnalogOutputManager.getInstance().activate(outputIndex);
                            }
                        }
                        else if (actionList == null) {
                            log("Event " + ActionList.toLabel(eventId) + " has been discarted, reason: no actions", 4);
                        }
                        else if ((actionList.flags & 0x1) != 0x0) {
                            log("Event " + ActionList.toLabel(eventId) + " has been discarted, reason: disabled list of actions", 4);
                        }
                        else {
                            // One SmsSettings instance is passed to every message built for this
                            // event. Once a type 7 action sets requested, it stays set for the
                            // later actions in the list.
                            final SmsSettings smsSettings = new SmsSettings();
                            for (int k = 0; k < actionList.actions.size(); ++k) {
                                final ActionEntry action = (ActionEntry) actionList.actions.elementAt(k);
                                // Expanded once per action, so every recipient of that action gets
                                // the same text.
                                final String text = expandPlaceholders(action.text);
                                // Types 1, 2, 3, 7 and 12 address users and groups: type 1 goes
                                // through dispatchToRecipient, type 12 collects endpoints and the
                                // others go through dispatchAction.
                                if (action.type == 1 || action.type == 2 || action.type == 3 || action.type == 7 || action.type == 12) {
                                    final Vector endpoints = new Vector();
                                    if (action.type == 7) {
                                        smsSettings.requested = true;
                                    }
                                    // A target is either a user index or a group index; disabled
                                    // users are skipped.
                                    for (int l = 0; l < action.targets.length; ++l) {
                                        final TaggedValue target = action.targets[l];
                                        if (target.isUser()) {
                                            final UserEntry user = (UserEntry) DeviceConfig.users.elementAt(target.index);
                                            if (user.isEnabled()) {
                                                if (action.type == 1) {
                                                    dispatchToRecipient(user, text, smsSettings);
                                                }
                                                else if (action.type == 12) {
                                                    // Endpoints are not deduplicated, so a user listed
                                                    // directly and also through a group is added twice.
                                                    endpoints.addElement(user.endpoint);
                                                }
                                                else {
                                                    dispatchAction(user, text, action, smsSettings);
                                                }
                                            }
                                        }
                                        else {
                                            final UserGroup group = (UserGroup) DeviceConfig.groups.elementAt(target.index);
                                            // Group flag 0x1 skips the whole group. Members that
                                            // are themselves groups are skipped, so groups expand
                                            // one level only.
                                            if ((group.flags & 0x1) != 0x0) {
                                                continue;
                                            }
                                            for (int m = 0; m < group.members.length; ++m) {
                                                final TaggedValue memberRef = group.members[m];
                                                if (!memberRef.isGroup) {
                                                    final UserEntry member = (UserEntry) DeviceConfig.users.elementAt(memberRef.index);
                                                    if (member.isEnabled()) {
                                                        if (action.type == 1) {
                                                            dispatchToRecipient(member, text, smsSettings);
                                                        }
                                                        else if (action.type == 12) {
                                                            endpoints.addElement(member.endpoint);
                                                        }
                                                        else {
                                                            dispatchAction(member, text, action, smsSettings);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Only type 12 adds endpoints, so only it publishes; device
                                    // type 20 also forwards the same record through
                                    // SlaveProtocolThread.
                                    if (endpoints.size() > 0) {
                                        MqttService.getInstance().publishEventRecord(endpoints, text, action, actionList);
                                        if (DeviceConfig.deviceType == 20) {
                                            SlaveProtocolThread.getInstance().publishMulti(endpoints, text, action, actionList);
                                        }
                                    }
                                }
                                else if (action.type == 4) {
                                    // Type 4 queues the text to the fixed "!!!configurator"
                                    // recipient, without users, the SMS limiter or settings.
                                    final SmsMessage sms = new SmsMessage("!!!configurator", text);
                                    try {
                                        if (false) {
                                            throw (InterruptedException) null;
                                        }
                                        ModemController.getInstance().enqueueSms(sms);
                                    }
                                    catch (InterruptedException ex) {}
                                }
                                else {
                                    // The remaining actions of the list still run after an unknown
                                    // type.
                                    log("[ERROR] - Unknown action type " + action.type, 4);
                                }
                            }
                        }
                    }
                    else {
                        continue;
                    }
                }
                catch (Exception ex) {
                    // Any failure while handling one event is logged, and the loop moves on to the
                    // next event.
                    log(new StringBuffer("[EXCEPTION] - ").append(ex.getMessage()).toString(), 2);
                    ex.printStackTrace();
                }
            }
            break;
        }
        log("Thread finished.", 0);
    }

	/**
	 * Sends to one user unless its flag 0x1 is set. Type 7 builds the SMS with mode 2 and types 2
	 * and 3 with mode 1. When SmsLimiter.tryConsume refuses, the message is dropped without a log
	 * record, unlike in deliver.
	 */
	private static void dispatchAction(final UserEntry recipient, final String msg, final ActionEntry action, final SmsSettings smsSettings) {
		if ((recipient.flags & 0x1) == 0x0) {
			try {
				if (false) {
					throw (InterruptedException) null;
				}
				SmsMessage sms = new SmsMessage(recipient.phoneNumber, msg, (action.type == 7) ? 2 : 1, smsSettings);
				if (SmsLimiter.tryConsume()) ModemController.getInstance().enqueueSms(sms);
			}
			catch (InterruptedException ex) {}
		}
	}

	/**
	 * Uses the user's prefix and appends the device status unless general flag 0x200 is set; user
	 * flag 0x1 suppresses the message.
	 */
	private void dispatchToRecipient(final UserEntry recipient, final String text, final SmsSettings smsSettings) {
		if ((recipient.flags & 0x1) == 0x0) {
			deliver(recipient.phoneNumber, recipient.messagePrefix, text, smsSettings, (DeviceConfig.general.flags & 0x200) == 0x0);
		}
	}

	/**
	 * Sends the text with mode 0, no prefix, no status and null SmsSettings; run() uses it for
	 * update results.
	 */
	private void sendMessage(final String number, final String text) {
		deliver(number, "", text, null, false);
	}

	/**
	 * Builds the prefix, then the trimmed name of the first serial plus ": ", then the text.
	 * Example: prefix "North ", serial " Pump " and text "Alarm" give "North Pump: Alarm". The
	 * prefix must not be null.
	 */
	private static void deliver(final String number, final String prefix, final String text, final SmsSettings smsSettings, final boolean appendStatus) {
		try {
			if (false) {
				throw (InterruptedException) null;
			}
			String header = "";
			if (prefix.length() > 0) {
				header = prefix;
			}
			String serialName = "";
			if (DeviceConfig.serials.size() > 0) {
				serialName = ((ConnectionOwner) DeviceConfig.serials.elementAt(0)).name.trim();
			}
			if (serialName.length() > 0) {
				header = header + serialName + ": ";
			}
			String message = header + text;
			// Status goes after a newline and before charset conversion, so it is converted too
			// when flag 0x2000 is set.
			if (appendStatus) {
				message = message + "\n" + StatusDispatcher.getStatus();
			}
			if (((DeviceConfig.general.flags & 0x2000) != 0x0)) {
				message = GsmCharset.convert(message);
			}
			SmsMessage sms = new SmsMessage(number, message, 0, smsSettings);
			// When the limiter refuses, the full text is kept as log record type 4 instead of
			// being sent.
			if (SmsLimiter.tryConsume()) {
				ModemController.getInstance().enqueueSms(sms);
			} else {
				FileLogger.getInstance().addRecord(4, number, message);
			}
		}
		catch (InterruptedException ex) {}
	}

	// Replaces every [KEY] placeholder in the text with its current value.
	private static String expandPlaceholders(final String s) {
		// i marks the start of the text not yet copied. Each pass copies up to the next '[' plus
		// the replacement, then moves past the ']'.
		int i = 0;
		final StringBuffer sb = new StringBuffer(200);
		while (true) {
			final int index = s.indexOf(91, i);
			if (index < 0) {
				break;
			}
			// A '[' with no closing ']' after it is kept as written, with the rest of the text.
			final int end = s.indexOf(93, index);
			if (end < 0) {
				break;
			}
			// Keys are upper-cased and trimmed, so "[ x1 ]" equals "[X1]". Any exception below,
			// including the empty key from "[]", yields "?KEY?" with the upper-cased key.
			final String key = s.substring(index + 1, end).toUpperCase().trim();
			String replacement = "";
			try {
				final char kind = key.charAt(0);
				if (key.equals("TIME")) {
					replacement = DateUtil.formatDateTime(new Date());
				}
				else if (key.equals("GSMSIGNALV") || key.equals("SIG")) {
					replacement = new StringBuffer().append(ModemController.getInstance().signalStrength).append("%").toString();
				}
				else if (key.equals("STATE")) {
					replacement = StatusDispatcher.buildStatusReport();
				}
				else {
					// Other keys need a first letter X, I, Y, A, B or C, followed by an index and
					// an optional letter suffix.
					if (kind != 'X' && kind != 'Y' && kind != 'A' && kind != 'B' && kind != 'I' && kind != 'C') {
						throw new Exception();
					}
					
					int idx = 0;
					// A key ending in a digit gets tag '0' and shows name=value. Example: "X3N"
					// gives index 3 with tag 'N' (name only), "C12" gives index 12 as name=value,
					// and "X" alone fails to parse and becomes "?X?".
					final char last = key.charAt(key.length() - 1);
					char tag = last;
					if (Character.isDigit(last)) {
						idx = Integer.parseInt(key.substring(1));
						tag = (char) 48;
					}
					else {
						idx = Integer.parseInt(key.substring(1, key.length() - 1));
					}
					if (kind == 'X' || kind == 'I') {
						
						if (tag == 48) {
							replacement = DigitalInputManager.getName(idx) + "=" + DigitalInputManager.getValueString(idx);
						}
						else if (tag == 78) {
							replacement = DigitalInputManager.getName(idx);
						}
						else {
							replacement = DigitalInputManager.getValueString(idx);
						}
					}
					else if (kind == 'Y') {
						if (tag == 48) {
							replacement = AnalogOutputManager.getName(idx) + "=" + AnalogOutputManager.getValueString(idx);
						}
						else if (tag == 78) {
							replacement = AnalogOutputManager.getName(idx);
						}
						else {
							replacement = AnalogOutputManager.getValueString(idx);
						}
					}
					else if (kind == 'A') {
						if (tag == 48) {
							replacement = ChannelManager.getName(idx) + "=" + ChannelManager.describe(idx);
						}
						else if (tag == 78) {
							replacement = ChannelManager.getName(idx);
						}
						else {
							replacement = ChannelManager.describe(idx);
						}
					}
					else if (kind == 'B') {
						if (tag == 48) {
							replacement = ValueRegistry.getName(idx) + "=" + ValueRegistry.getValueText(idx);
						}
						else if (tag == 78) {
							replacement = ValueRegistry.getName(idx);
						}
						else {
							replacement = ValueRegistry.getValueText(idx);
						}
					}
					else {
						if (kind != 'C') {
							throw new Exception("Not supported");
						}
						if (tag == 48) {
							replacement = CounterManager.getCounterName(idx) + "=" + CounterManager.getCounterValueText(idx);
						}
						else if (tag == 78) {
							replacement = CounterManager.getCounterName(idx);
						}
						else if (tag == 65) {
							replacement = CounterManager.getCounterUnit(idx);
						}
						else if (tag == 80) {
							replacement = CounterManager.getCounterDescription(idx);
						}
						else {
							replacement = CounterManager.getCounterValueText(idx);
						}
					}
				}
			}
			catch (Exception ex) {
				replacement = "?" + key + '?';
			}
			sb.append(s.substring(i, index));
			sb.append(replacement);
			i = end + 1;
		}
		// Copies the remaining tail; with no placeholders this is the whole input.
		sb.append(s.substring(i));
		return sb.toString();
	}

	/**
	 * Boxes the id and hands it to eventQueue for run() to handle on the dispatcher thread.
	 */
	public final void postEvent(final int n) throws InterruptedException {
		this.eventQueue.put(new Integer(n));
	}

	/**
	 * Listeners are called on the dispatcher thread for every event, in the order they were added.
	 */
	public final void addListener(final ValueListener valueListener) {
		this.listeners.addElement(valueListener);
	}

	public final void removeListener(final ValueListener valueListener) {
		this.listeners.removeElement(valueListener);
	}

	/**
	 * Stores the running version and the originator before an update. On the next start, run()
	 * compares the stored version with the new one to report success or failure to that
	 * originator.
	 */
	public static void writeUpdateNotice(final String originator) {
		final Vector<ConfigSection> vector = new Vector<ConfigSection>();
		final ConfigSection configSection = new ConfigSection("before");
		configSection.put("version_old", Main.PRODUCT_VERSION);
		configSection.put("originator", originator);
		vector.addElement(configSection);
		Utils.writeSections("file:///A:/update_notify.ini", vector);
	}
}
