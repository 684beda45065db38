/*
 * Stand-in for the Cinterion module-internal class com.cinterion.internal.ATCommandHelper:
 * the natives behind the module's AT command channels (used by unnamed.AtCommand, ReaderThread,
 * ResponseReader and the Transparent streams). Only the members the project calls.
 *
 * A simulated module. Each opened channel is one AT interpreter with its own echo (ATE0/1),
 * character set (AT+CSCS, "UCS2" = hex text), +CREG/+COPS formats and URC switches (+CLIP,
 * ^SIND nitz, ^SRADC); a URC goes only to the channel that switched it on, as its own
 * event pair 7/6 and from its own buffer, so it never lands inside a reply. Every reply is
 * buffered whole. The network side: registered to a fixed operator with fixed signal and cell,
 * an SMS store on the SIM, calls, USSD and NITZ. It lives in the module dir (BoardFile.dir()):
 *   sms-in/<any name>  an incoming SMS: first line the sender, the rest the text; the file is
 *                      stored on the SIM as SMS-DELIVER PDU(s) and deleted;
 *   sms-out.txt        each SMS sent with AT+CMGS is decoded (GSM-7, UCS2, 8-bit, concatenated
 *                      parts joined) and appended as "number<TAB>text" (a newline as \n);
 *   call-in            holds the caller's number (empty = withheld): +CLIP, then AT+CLCC lists
 *                      the call until ATH/AT+CHUP/AT^SHUP (which delete the file) or until the
 *                      file is deleted (the caller gives up); +CLIP comes again every 5 s
 *                      while it rings;
 *   ussd               the network's answer text to AT+CUSD (or the property "module.ussd");
 *                      without either the network answers +CUSD: 4 (not supported);
 *   adc                the value reported by the periodic ^SRADC URC (default 0).
 * ATD<n>; is printed and the call shows as dialling, alerting, then answered (active), and the
 * other side hangs up after 6 s. AT^SJOTAP prints the OTA request. at+cfun=1,1 restarts the
 * module, which ends the run (System.exit).
 */
package com.cinterion.internal;

import com.cinterion.io.ATStringConverter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.microemu.cldc.BoardFile;

import unnamed.HexFormat;

public class ATCommandHelper {

    /** Events of nativeWaitCom: response bytes ready, wake-up, URC complete, URC available. */
    private static final int EV_RESPONSE = 1, EV_NOTIFY = 4, EV_URC_DONE = 6, EV_URC = 7;

    private static final String IMEI = "356000001234567", ICCID = "89420310000012345678";
    private static final String OPERATOR = "T-Mobile CZ", MCC_MNC = "23001", SMSC = "+420603052000";
    private static final String LAC = "0FA1", CELL = "2B67";
    private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    private static final String EXT = "\f^{}\\[~]|\u20ac", EXT_CODES = "\n\u0014\u0028\u0029\u002f\u003c\u003d\u003e\u0040\u0065";

    private static final Hashtable channels = new Hashtable();
    private static int nextHandle = 0;

    /** Network and SIM state, guarded by NET; no channel method is called while holding it. */
    private static final Object NET = new Object();
    private static final String[] sim = new String[20];
    private static final boolean[] simRead = new boolean[20];
    private static final Hashtable parts = new Hashtable();
    private static String inNumber = null, outNumber = null, otaUrl = "";
    private static boolean inActive = false;
    private static long outSince, ringSince;
    private static int messageRef = 0, concatRef = 0;
    private static Thread network;

    private ATCommandHelper() {
    }

    /** One simulated AT interpreter instance. */
    private static final class Channel {
        final StringBuffer out = new StringBuffer();
        final Vector events = new Vector(), urcs = new Vector();
        final StringBuffer line = new StringBuffer();
        String urc = "", after;
        boolean echo = true, prompt, closed, clip, nitz, ucs2;
        int creg, copsFormat;
        long sradcPeriod, sradcLast;

        synchronized void post(int event) {
            events.addElement(new Integer(event));
            notifyAll();
        }

        synchronized int waitEvent() throws InterruptedException {
            while (events.isEmpty()) {
                if (closed) {
                    return EV_NOTIFY;
                }
                wait();
            }
            int event = ((Integer) events.elementAt(0)).intValue();
            events.removeElementAt(0);
            if (event == EV_URC) {
                urc = (String) urcs.elementAt(0);
                urcs.removeElementAt(0);
            }
            return event;
        }

        synchronized void reply(String text) {
            out.append(text);
            post(EV_RESPONSE);
        }

        synchronized void urc(String text) {
            urcs.addElement("\r\n" + text + "\r\n");
            post(EV_URC);
            post(EV_URC_DONE);
        }

        String text(String s) {
            return ucs2 ? ATStringConverter.Java2UCS2Hex(s) : s;
        }

        String nitz() {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int q = TimeZone.getDefault().getOffset(c.getTime().getTime()) / 900000;
            String t = two(c.get(Calendar.YEAR) % 100) + "/" + two(c.get(Calendar.MONTH) + 1) + "/"
                    + two(c.get(Calendar.DAY_OF_MONTH)) + "," + two(c.get(Calendar.HOUR_OF_DAY)) + ":"
                    + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND));
            return "+CIEV: nitz,\"" + text(t) + "\"," + (q < 0 ? "-" : "+") + two(Math.abs(q)) + ",0";
        }

        void receive(byte[] b, int off, int len) {
            for (int i = off; i < off + len; i++) {
                char c = (char) (b[i] & 0xFF);
                if (prompt) {
                    // SMS PDU input after the "> " prompt: Ctrl-Z sends, ESC cancels.
                    if (c == 0x1A || c == 0x1B) {
                        prompt = false;
                        String pdu = line.toString();
                        line.setLength(0);
                        try {
                            reply(c == 0x1B ? "\r\nOK\r\n" : "\r\n+CMGS: " + smsSent(pdu) + "\r\n\r\nOK\r\n");
                        } catch (RuntimeException e) {
                            reply("\r\n+CMS ERROR: invalid PDU mode parameter\r\n");
                        }
                    } else if (c > ' ') {
                        line.append(c);
                    }
                } else if (c == '\r') {
                    String command = line.toString().trim();
                    line.setLength(0);
                    // An empty line (e.g. the "\r\r" of an abort) gets no reply.
                    if (command.length() > 0) {
                        String r;
                        boolean echoed = echo;
                        try {
                            r = execute(command, command.toUpperCase());
                        } catch (RuntimeException e) {
                            r = "\r\nERROR\r\n";
                        }
                        reply(echoed ? command + "\r" + r : r);
                        // A URC that the command causes (NITZ, +CUSD) follows its reply.
                        if (after != null) {
                            urc(after);
                            after = null;
                        }
                    }
                } else if (c != '\n' && c != 0x1B) {
                    line.append(c);
                }
            }
        }

        /** The reply to one command line: info text (if any) and the final result. */
        private String execute(String cmd, String up) {
            String arg = cmd.indexOf('=') > 0 ? cmd.substring(cmd.indexOf('=') + 1) : "";
            String info = null;
            if (up.equals("ATE0") || up.equals("ATE1")) {
                echo = up.endsWith("1");
            } else if (up.equals("AT+CGSN")) {
                info = IMEI;
            } else if (up.equals("AT+CGMI")) {
                info = "Cinterion";
            } else if (up.equals("AT+CGMM")) {
                info = "EHS6";
            } else if (up.equals("AT+CGMR")) {
                info = "REVISION 03.001";
            } else if (up.equals("AT+CPIN?")) {
                info = "+CPIN: READY";
            } else if (up.equals("AT+CSQ")) {
                info = "+CSQ: 21,0";
            } else if (up.startsWith("AT+CREG=")) {
                creg = number(arg);
            } else if (up.equals("AT+CREG?")) {
                info = "+CREG: " + creg + ",1" + (creg == 2 ? ",\"" + LAC + "\",\"" + CELL + "\"" : "");
            } else if (up.startsWith("AT+COPS=3,")) {
                copsFormat = number(arg.substring(2));
            } else if (up.equals("AT+COPS?")) {
                info = "+COPS: 0," + copsFormat + ",\"" + text(copsFormat == 2 ? MCC_MNC : OPERATOR) + "\",0";
            } else if (up.equals("AT+COPS=0")) {
                after = nitz ? nitz() : null;
            } else if (up.equals("AT^SMONI")) {
                info = "^SMONI: 2G,990,-71,230,01," + LAC + "," + CELL + ",21,21,3,6,G,NOCONN";
            } else if (up.equals("AT^SMONP")) {
                info = "2G:\r\n990,21,-71,230,01," + LAC + "," + CELL + "\r\n1002,15,-85,230,01," + LAC + ",2B68";
            } else if (up.startsWith("AT+CPMS")) {
                String u = used() + "," + sim.length;
                info = up.endsWith("?") ? "+CPMS: \"SM\"," + u + ",\"SM\"," + u + ",\"SM\"," + u : "+CPMS: " + u + "," + u + "," + u;
            } else if (up.equals("AT+CSMS=1")) {
                info = "+CSMS: 1,1,1";
            } else if (up.equals("AT+CCID")) {
                info = "+CCID: " + ICCID;
            } else if (up.startsWith("AT+CMGR=") || up.startsWith("AT+CMGD=")) {
                int i = number(arg) - 1;
                if (i < 0 || i >= sim.length) {
                    return "\r\n+CMS ERROR: invalid memory index\r\n";
                }
                synchronized (NET) {
                    if (up.startsWith("AT+CMGD")) {
                        sim[i] = null;
                    } else if (sim[i] == null) {
                        info = "+CMGR: 0,,0";
                    } else {
                        int smscLength = Integer.parseInt(sim[i].substring(0, 2), 16) + 1;
                        info = "+CMGR: " + (simRead[i] ? 1 : 0) + ",," + (sim[i].length() / 2 - smscLength) + "\r\n" + sim[i];
                        simRead[i] = true;
                    }
                }
            } else if (up.startsWith("AT+CMGS=")) {
                prompt = true;
                return "\r\n> ";
            } else if (up.equals("AT+CLCC")) {
                synchronized (NET) {
                    long t = System.currentTimeMillis() - outSince;
                    if (outNumber != null) {
                        info = "+CLCC: 1,0," + (t < 1000 ? 2 : t < 2000 ? 3 : 0) + ",0,0,\"" + outNumber + "\"," + type(outNumber);
                    }
                    if (inNumber != null) {
                        info = (info == null ? "" : info + "\r\n") + "+CLCC: 2,1," + (inActive ? 0 : 4) + ",0,0"
                                + (inNumber.length() > 0 ? ",\"" + inNumber + "\"," + type(inNumber) : "");
                    }
                }
            } else if (up.equals("ATA")) {
                synchronized (NET) {
                    if (inNumber == null) {
                        return "\r\nNO CARRIER\r\n";
                    }
                    inActive = true;
                }
                say("call from '" + inNumber + "' answered");
            } else if (up.equals("ATH") || up.equals("AT+CHUP") || up.startsWith("AT^SHUP")) {
                synchronized (NET) {
                    if (inNumber != null || outNumber != null) {
                        say("call hung up by the device (" + (inNumber != null ? "from '" + inNumber : "to '" + outNumber) + "')");
                    }
                    inNumber = outNumber = null;
                    file("call-in").delete();
                }
            } else if (up.startsWith("ATD")) {
                synchronized (NET) {
                    outNumber = cmd.substring(3).replace(';', ' ').trim();
                    outSince = System.currentTimeMillis();
                }
                say("dialling '" + outNumber + "'");
            } else if (up.startsWith("AT+VTS=")) {
                say("DTMF tones " + arg);
            } else if (up.startsWith("AT+CUSD=1,")) {
                String code = unquote(arg.substring(2));
                say("USSD request " + (ucs2 ? ATStringConverter.UCS2Hex2Java(code) : code));
                String answer = System.getProperty("module.ussd");
                answer = (answer != null ? answer : read(file("ussd"))).trim();
                after = (answer.length() == 0 ? "+CUSD: 4" : "+CUSD: 0,\"" + text(answer) + "\"," + (ucs2 ? 72 : 15));
            } else if (up.startsWith("AT^SIND=\"NITZ\",")) {
                nitz = arg.endsWith("1");
                info = "^SIND: nitz," + (nitz ? 1 : 0);
                after = nitz ? nitz() : null;
            } else if (up.startsWith("AT+CLIP=")) {
                clip = arg.equals("1");
            } else if (up.startsWith("AT+CSCS=")) {
                ucs2 = up.indexOf("UCS2") > 0;
            } else if (up.startsWith("AT^SRADC=")) {
                int comma = arg.lastIndexOf(',');
                sradcPeriod = arg.startsWith("0") || comma < 0 ? 0 : number(arg.substring(comma + 1));
            } else if (up.startsWith("AT^SJOTAP=")) {
                otaUrl = unquote(arg);
            } else if (up.equals("AT^SJOTAP")) {
                say("OTA update requested from " + otaUrl + " (a real module would now fetch it and restart)");
            } else if (up.equals("AT+CFUN=1,1")) {
                say("AT+CFUN=1,1: the module restarts, the run ends");
                System.exit(0);
            } else if (!(up.equals("AT") || up.startsWith("AT+CTZU=") || up.startsWith("AT^SLED=") || up.startsWith("AT+CMEE=")
                    || up.startsWith("AT+VTD=") || up.startsWith("AT+CMGF=") || up.startsWith("AT+CSSN=") || up.startsWith("AT+CSDH=")
                    || up.startsWith("AT^SCFG=") || up.startsWith("AT^SCPIN=") || up.startsWith("AT^SSIO=") || up.startsWith("AT^SJNET=")
                    || up.startsWith("AT+CPBR=") || up.startsWith("AT+CPIN=") || up.equals("AT+COPS=2"))) {
                return "\r\nERROR\r\n";
            }
            return info == null ? "\r\nOK\r\n" : "\r\n" + info + "\r\n\r\nOK\r\n";
        }
    }

    // ---- the network side, polled every 0.5 s ----

    private static void tick() {
        long now = System.currentTimeMillis();
        File in = file("sms-in");
        String[] names = in.list();
        for (int n = 0; names != null && n < names.length; n++) {
            File f = new File(in, names[n]);
            String text = read(f);
            int eol = text.indexOf('\n');
            if (!names[n].startsWith(".") && text.length() > 0 && storeSms(eol < 0 ? text : text.substring(0, eol).trim(), eol < 0 ? "" : text.substring(eol + 1))) {
                f.delete();
            }
        }
        String caller = null;
        synchronized (NET) {
            boolean ringing = file("call-in").exists();
            if (inNumber != null && !ringing) {
                say("caller '" + inNumber + "' hung up");
                inNumber = null;
            } else if (inNumber == null && ringing) {
                caller = inNumber = read(file("call-in")).trim();
                inActive = false;
                ringSince = now;
                say("incoming call from '" + inNumber + "'");
            } else if (inNumber != null && !inActive && now - ringSince >= 5000) {
                // +CLIP comes again with each ring while the call is not answered
                caller = inNumber;
                ringSince = now;
            }
            if (outNumber != null && now - outSince > 6000) {
                say("call to '" + outNumber + "' ended by the other side");
                outNumber = null;
            }
        }
        for (Enumeration e = channels.elements(); e.hasMoreElements();) {
            Channel ch = (Channel) e.nextElement();
            if (caller != null && ch.clip) {
                ch.urc("+CLIP: \"" + caller + "\"," + (caller.length() > 0 ? type(caller) + ",,,,0" : "128,,,,1"));
            }
            if (ch.sradcPeriod > 0 && now - ch.sradcLast >= ch.sradcPeriod) {
                ch.sradcLast = now;
                ch.urc("^SRADC: 1," + number(read(file("adc")).trim()));
            }
        }
    }

    /** Stores an incoming SMS as SMS-DELIVER PDU(s); false when the SIM has no room for it. */
    private static boolean storeSms(String from, String text) {
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        boolean gsm = true;
        StringBuffer septets = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = EXT.indexOf(c);
            gsm &= c != 0x1B && (GSM.indexOf(c) >= 0 || k >= 0);
            septets.append(k >= 0 ? "\u001b" + EXT_CODES.charAt(k) : String.valueOf((char) GSM.indexOf(c)));
        }
        String body = gsm ? septets.toString() : text;
        int per = gsm ? 153 : 67, count = body.length() <= (gsm ? 160 : 70) ? 1 : (body.length() + per - 1) / per;
        synchronized (NET) {
            if (sim.length - used() < count) {
                return false;
            }
            concatRef = (concatRef + 1) & 0xFF;
            for (int p = 0, slot = 0; p < count; p++) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] smsc = address(SMSC);
                b.write(smsc.length - 1);
                b.write(smsc, 1, smsc.length - 1);
                b.write(count > 1 ? 0x44 : 0x04);
                byte[] oa = address(from);
                b.write(oa, 0, oa.length);
                b.write(0);
                b.write(gsm ? 0x00 : 0x08);
                Calendar c = Calendar.getInstance();
                int q = c.getTimeZone().getOffset(c.getTime().getTime()) / 900000;
                int[] ts = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), Math.abs(q)};
                for (int i = 0; i < ts.length; i++) {
                    b.write((ts[i] % 10) << 4 | ts[i] / 10 | (i == 6 && q < 0 ? 0x08 : 0));
                }
                String chunk = count == 1 ? body : body.substring(p * per, Math.min(body.length(), (p + 1) * per));
                byte[] udh = count == 1 ? new byte[0] : new byte[] {5, 0, 3, (byte) concatRef, (byte) count, (byte) (p + 1)};
                if (gsm) {
                    int skip = (udh.length * 8 + 6) / 7;
                    byte[] ud = new byte[((skip + chunk.length()) * 7 + 7) / 8];
                    System.arraycopy(udh, 0, ud, 0, udh.length);
                    for (int i = 0; i < chunk.length(); i++) {
                        for (int bit = 0; bit < 7; bit++) {
                            int pos = (skip + i) * 7 + bit;
                            ud[pos / 8] |= ((chunk.charAt(i) >> bit) & 1) << (pos % 8);
                        }
                    }
                    b.write(skip + chunk.length());
                    b.write(ud, 0, ud.length);
                } else {
                    b.write(udh.length + chunk.length() * 2);
                    b.write(udh, 0, udh.length);
                    for (int i = 0; i < chunk.length(); i++) {
                        b.write(chunk.charAt(i) >> 8);
                        b.write(chunk.charAt(i));
                    }
                }
                while (sim[slot] != null) {
                    slot++;
                }
                sim[slot] = HexFormat.toHex(b.toByteArray());
                simRead[slot] = false;
                say("SMS from '" + from + "' stored at index " + (slot + 1) + (count > 1 ? " (part " + (p + 1) + "/" + count + ")" : ""));
            }
        }
        return true;
    }

    /** Decodes one SMS-SUBMIT PDU sent with AT+CMGS; a complete message goes to sms-out.txt. */
    private static int smsSent(String pduHex) {
        byte[] b = new byte[pduHex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(pduHex.substring(2 * i, 2 * i + 2), 16);
        }
        int p = (b[0] & 0xFF) + 1, first = b[p] & 0xFF, digits = b[p + 2] & 0xFF;
        StringBuffer number = new StringBuffer((b[p + 3] & 0xFF) == 0x91 ? "+" : "");
        for (int i = 0; i < digits; i++) {
            number.append(Character.forDigit((b[p + 4 + i / 2] >> (i % 2 * 4)) & 0xF, 16));
        }
        p += 4 + (digits + 1) / 2 + 1;
        int dcs = b[p++] & 0xFF, vpf = first & 0x18;
        p += vpf == 0x10 ? 1 : vpf == 0 ? 0 : 7;
        int udl = b[p++] & 0xFF, udh = (first & 0x40) != 0 ? (b[p] & 0xFF) + 1 : 0, ref = 0, total = 1, seq = 1;
        for (int i = p + 1; i < p + udh; i += 2 + b[i + 1]) {
            if (b[i] == 0 || b[i] == 8) {
                int w = b[i] == 0 ? 1 : 2;
                ref = w == 1 ? b[i + 2] & 0xFF : (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
                total = b[i + 2 + w];
                seq = b[i + 3 + w];
            }
        }
        int alphabet = (dcs & 0xC0) == 0 ? (dcs >> 2) & 3 : (dcs & 0xF0) == 0xF0 ? (dcs >> 2) & 1 : 0;
        StringBuffer text = new StringBuffer();
        if (alphabet == 0) {
            boolean escape = false;
            for (int s = (udh * 8 + 6) / 7; s < udl; s++) {
                int code = 0;
                for (int bit = 0; bit < 7; bit++) {
                    int pos = s * 7 + bit;
                    code |= ((b[p + pos / 8] >> (pos % 8)) & 1) << bit;
                }
                if (code == 0x1B && !escape) {
                    escape = true;
                    continue;
                }
                int k = EXT_CODES.indexOf((char) code);
                text.append(escape && k >= 0 ? EXT.charAt(k) : GSM.charAt(code));
                escape = false;
            }
        } else {
            for (int i = p + udh; i < p + udl; i += alphabet == 2 ? 2 : 1) {
                text.append(alphabet == 2 ? (char) ((b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF)) : (char) (b[i] & 0xFF));
            }
        }
        String whole = text.toString();
        synchronized (NET) {
            messageRef = (messageRef + 1) & 0xFF;
            if (total > 1) {
                String key = number + "/" + ref;
                String[] got = (String[]) parts.get(key);
                if (got == null || got.length != total) {
                    parts.put(key, got = new String[total]);
                }
                got[Math.max(0, Math.min(total, seq) - 1)] = whole;
                say("SMS to '" + number + "' part " + seq + "/" + total);
                whole = "";
                for (int i = 0; i < total; i++) {
                    if (got[i] == null) {
                        return messageRef;
                    }
                    whole += got[i];
                }
                parts.remove(key);
            }
            say("SMS to '" + number + "': " + whole);
            try {
                Writer w = new OutputStreamWriter(new FileOutputStream(file("sms-out.txt"), true), "UTF-8");
                w.write(number + "\t" + whole.replace("\r", "").replace("\n", "\\n") + "\n");
                w.close();
            } catch (IOException e) {
                say("cannot write sms-out.txt: " + e);
            }
            return messageRef;
        }
    }

    // ---- small helpers ----

    private static void say(String text) {
        System.out.println("@Module: " + text);
    }

    /** The SIM's stored messages. */
    private static int used() {
        synchronized (NET) {
            int used = 0;
            for (int i = 0; i < sim.length; i++) {
                used += sim[i] != null ? 1 : 0;
            }
            return used;
        }
    }

    private static File file(String name) {
        return new File(BoardFile.dir(), name);
    }

    /** The whole file as UTF-8 text with \n line ends, "" when it cannot be read. */
    private static String read(File f) {
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            for (String l; (l = r.readLine()) != null;) {
                sb.append(l).append('\n');
            }
            r.close();
        } catch (IOException e) {
            return "";
        }
        return sb.toString();
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    private static int type(String number) {
        return number.startsWith("+") ? 145 : 129;
    }

    private static String unquote(String s) {
        int q = s.indexOf('"');
        int end = s.indexOf('"', q + 1);
        return q < 0 ? s : s.substring(q + 1, end < 0 ? s.length() : end);
    }

    /** Type-of-address octet and semi-octet digits, preceded by the digit count. */
    private static byte[] address(String number) {
        String digits = number.startsWith("+") ? number.substring(1) : number;
        byte[] a = new byte[2 + (digits.length() + 1) / 2];
        a[0] = (byte) digits.length();
        a[1] = (byte) (number.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i++) {
            a[2 + i / 2] |= Character.digit(digits.charAt(i), 10) << (i % 2 * 4);
        }
        if (digits.length() % 2 != 0) {
            a[a.length - 1] |= 0xF0;
        }
        return a;
    }

    private static Channel channel(int handle) throws IOException {
        Channel ch = (Channel) channels.get(new Integer(handle));
        if (ch == null) {
            throw new IOException("invalid AT channel handle " + handle);
        }
        return ch;
    }

    // ---- the natives ----

    /** Opens a new AT interpreter instance and returns its handle; the first one starts the network. */
    public static synchronized int nativeOpenATCommand(boolean csdSupport) {
        int handle = nextHandle++;
        channels.put(new Integer(handle), new Channel());
        if (network == null) {
            network = new Thread("module-network") {
                public void run() {
                    while (true) {
                        try {
                            tick();
                            Thread.sleep(500);
                        } catch (Exception e) {
                            say("network: " + e);
                        }
                    }
                }
            };
            network.setDaemon(true);
            network.start();
        }
        return handle;
    }

    public static void nativeCloseATCommand(int handle) {
        Channel ch = (Channel) channels.remove(new Integer(handle));
        if (ch != null) {
            synchronized (ch) {
                ch.closed = true;
                ch.notifyAll();
            }
        }
    }

    /** Wakes the reader blocked in nativeWaitCom with event 4. */
    public static void nativeNotifyCom(int handle) {
        Channel ch = (Channel) channels.get(new Integer(handle));
        if (ch != null) {
            ch.post(EV_NOTIFY);
        }
    }

    public static void nativeSendBytes(int handle, byte[] b, int off, int len) throws IOException {
        channel(handle).receive(b, off, len);
    }

    /** Non-blocking: copies the waiting response bytes, returns their count (0 when none). */
    public static int nativeReadBytes(int handle, byte[] b, int off, int len) throws IOException {
        return take(channel(handle).out, b, off, len);
    }

    /** Non-blocking: copies the bytes of the URC announced by the last event 7. */
    public static int nativeReadUrc(int handle, byte[] b, int off, int len) throws IOException {
        Channel ch = channel(handle);
        synchronized (ch) {
            StringBuffer urc = new StringBuffer(ch.urc);
            int n = take(urc, b, off, len);
            ch.urc = urc.toString();
            return n;
        }
    }

    private static int take(StringBuffer from, byte[] b, int off, int len) {
        synchronized (from) {
            int n = Math.min(len, from.length());
            for (int i = 0; i < n; i++) {
                b[off + i] = (byte) from.charAt(i);
            }
            from.delete(0, n);
            return n;
        }
    }

    public static int nativeAvailableBytes(int handle) {
        Channel ch = (Channel) channels.get(new Integer(handle));
        return ch == null ? 0 : ch.out.length();
    }

    /** Blocks until the next event of the channel and returns its type. */
    public static int nativeWaitCom(int handle) throws IOException {
        Channel ch = (Channel) channels.get(new Integer(handle));
        if (ch == null) {
            return EV_NOTIFY;
        }
        try {
            return ch.waitEvent();
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
    }

    /** V24 line states: this stand-in has no lines, so none is active. */
    public static int nativeReadV24(int handle) {
        return 0;
    }

    /** Option bits: this stand-in never enters data mode. */
    public static int nativeReadOpt(int handle) {
        return 0;
    }

    /** Leaves data mode; this stand-in has none. */
    public static void nativeBreakData(int handle) throws IOException {
    }
}
