/*
 * Multiplexes up to sixteen attached DataEndpoints over one link, using 4-bit sequence numbers and
 * a window of at most 8 pending entries. fill builds each outgoing header. While state is at most
 * 2 it runs a handshake; after that it alternates, via toggle, between queued endpoint data and
 * pending window entries, with control types taken from the SlotSet. receive moves the handshake
 * on, treats the peer's head nibble as an acknowledgement that trims pending, and delivers
 * payloads to frames[slot].process. send queues an endpoint and tells the listener when the
 * controller had no other work.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class WindowController {

  private WindowListener       listener       = null;

  private ATResult             owner          = null;

  /**
   * Indexed by each endpoint's slot index, so owns and hasSlot check identity at that index.
   */
  private DataEndpoint[]             frames         = new DataEndpoint[0x10];
  private Slot[]               slots          = new Slot[0x10];

  /**
   * sendQueue holds endpoints waiting to supply data. waitQueue holds Slot links that fill
   * considers once pending has room.
   */
  private LinkList             sendQueue      = new LinkList();
  private LinkList             waitQueue      = new LinkList();
  /**
   * Window entries in send order; the first credit of them have been sent and not yet
   * acknowledged.
   */
  private Vector               pending        = new Vector(8);

  private SlotSet              flags          = new SlotSet();

  private byte                 count          = 0x00;

  /**
   * Handshake step. At 2 or below, fill emits 0xB0 headers and receive hands payloads straight to
   * endpoints.
   */
  private byte                 state          = 0x00;
  private byte                 credit         = 0x00;

  /**
   * head is the 4-bit sequence of the next outgoing header. target is the newest head sent, and
   * receive rejects acknowledgements beyond it.
   */
  private byte                 head           = 0x00;
  private byte                 target         = 0x00;

  /**
   * 4-bit counter of a separate exchange: fill writes it into every header, receive compares route
   * ids against it, and bumpFlag advances it.
   */
  private byte                 sequence       = 0x00;

  /**
   * Flipped on every turn of fill's loop, so endpoint data and window entries take turns going
   * first.
   */
  private boolean              toggle         = false;

  private boolean              initial        = true;
  private boolean              flushed        = false;
  private boolean              dirty          = false;
  private boolean              active         = false;

  private boolean              reset          = false;

  public final void setListener(WindowListener listener) {
    this.listener = listener;
  }

  /**
   * Rejects a null or already-owned frame, a slot outside 0..15 or already taken, and a frame
   * bound to any controller. On success, frame and slot are linked both ways.
   */
  public final boolean attach(DataEndpoint frame, byte slot) {

    if ((frame == null) || (owns(frame))) {
      return false;
    }

    if ((slot < 0x00) || (slot >= 0x10) || (hasSlot(slot))) {
      return false;
    }

    if (frame.getController() != null) {
      return false;
    }

    frame.setSlotIndex(slot);

    count++;

    frame.setController(this);

    frames[slot] = frame;

    return true;
  }

  /**
   * Removes the frame from sendQueue and clears every array cell that holds it. It unbinds the
   * frame and calls onDetached only if the frame was bound here, and returns whether any cell
   * matched.
   */
  public final boolean detach(DataEndpoint frame) {

    if (frame == null) {
      return false;
    }

    boolean found = false;

    sendQueue.remove(frame.linkOf());

    for (byte slot = 0x00; slot < frames.length; slot++) {

      if (frames[slot] == frame) {
        frames[slot] = null;
        found = true;
      }
    }

    if (frame.getController() == this) {

      frame.setController(null);

      frame.onDetached();
    }

    return found;
  }

  public final boolean send(DataEndpoint frame) {

    if (!owns(frame)) {
      return false;
    }

    Link link = frame.linkOf();

    // An already queued frame counts as success; a link held by another list is refused.
    if (sendQueue.contains(link)) {
      return true;
    }

    if (link.getList() != null) {
      return false;
    }

    // Idleness is computed before appending, so onDrained fires only when this append gives an
    // otherwise idle controller something to send.
    boolean busy =
        ((active) || (dirty) || (!sendQueue.isEmpty()) || (credit < pending
            .size()) || ((!pending.isEmpty()) && (!waitQueue.isEmpty()))
            || (flags.hasWork()));

    boolean added = sendQueue.append(link);

    WindowListener listener = this.listener;

    if ((added) && (!busy) && (listener != null)) {
      listener.onDrained();
    }

    return added;
  }

  private boolean owns(DataEndpoint frame) {

    // Both the back-reference and the array cell must match, so a frame that still names this
    // controller after its cell was cleared is not owned.
    if ((frame == null) || (frame.getController() != this)) {
      return false;
    }

    byte slot = frame.getSlotIndex();

    return (slot < frames.length) && (frames[slot] == frame);
  }

  private boolean isSlotHeld(Slot slot) {

    // "this" is never null, so no slot is ever reported as held
    if ((slot != null) && (this == null)) {
      return (0x00 < slots.length) && (slots[0x00] == slot);
    }

    return false;
  }

  private boolean hasSlot(byte slot) {

    // True only for an index in 0..15 whose stored frame is still bound here at that same index;
    // receive checks this before calling frames[slot].process.
    if ((slot < 0x00) || (slot >= frames.length)) {
      return false;
    }

    DataEndpoint frame = frames[slot];

    return (frame != null) && (frame.getController() == this)
        && (frame.getSlotIndex() == slot);
  }

  private boolean isZeroSlot(byte slot) {

    if ((slot < 0x00) || (slot >= slots.length)) {
      return false;
    }

    Slot instance = slots[slot];

    // "this" is never null, so this never holds
    return (instance != null) && (this == null) && (slot == 0x00);
  }

  public final void receive(PacketHeader header, Packet packet) {

    // A high nibble of 0xB marks a handshake header. Only the exact value 0xB0 is acted on; other
    // handshake headers are dropped.
    if ((header.flags & ~0xF) == ((byte) 0xB0)) {

      if (header.flags != ((byte) 0xB0)) {
        return;
      }

      byte cycle = (byte) (header.head + 0x01);

      // A step-0 header after this side reached step 2 means the peer restarted. All window state
      // is cleared, and with cycle 1 the handshake resumes at step 1.
      if (header.head == 0x00 && state >= 0x02) {

        resetState();

        state = cycle;

        return;
      }

      byte origin = state;

      // A peer step of 0..2 sets state one higher, e.g. head 1 gives state 2. Higher peer steps
      // leave state as it is.
      if (header.head <= 0x02) {
        state = cycle;
      }

      if (state <= 0x02) {
        initial = true;
      }

      // From step 2 on, any unacknowledged entries are rewound by flush before data resumes.
      if (state >= 0x02) {

        if (credit != 0x00) {
          flush();
        }

        if (origin < 0x02) {

          Slot[] slots = this.slots;

          for (int slot = 0x00; slot < slots.length; slot++) {
            isSlotHeld(slots[slot]);
          }
        }
      }

      return;
    }

    // During the handshake, non-last headers with a payload go straight to the endpoint at their
    // slot, with no window bookkeeping.
    if (state < 0x02) {

      if (!header.isLast()) {

        if (packet.getLength() > 0x00) {

          byte slot = header.getSlot();

          if (!hasSlot(slot)) {
            return;
          }

          frames[slot].process(packet);
        }
      }

      return;
    }

    // The peer's acknowledgement is the high nibble of head. range is the sequence of the oldest
    // unacknowledged header, head minus credit mod 16.
    byte sequence = (byte) ((header.head >>> 4) & 0x0F);

    byte range = (byte) ((head - credit) & 0x0F);

    // Accepts a sequence 1 to 8 steps after range and not past target.
    if ((inWindow(range, sequence)) && (isBehind(sequence, target))) {

      byte operator = 0x00;

      // Number of headers acknowledged, e.g. range 2 and sequence 5 give 3.
      operator = (byte) ((sequence - range) & 0x0F);

      // If the acknowledgement covers every outstanding header, head becomes the peer's sequence
      // and credit 0; otherwise credit drops by the count.
      boolean sign = operator >= credit;

      if (sign) {

        head = (byte) ((range + operator) & 0x0F);

        credit = 0x00;

      } else {

        credit -= operator;
      }

      reset = true;

      // Pops one pending entry from the front per acknowledged header.
      do {

        Entry entry;

        if (pending.isEmpty()) {
          entry = null;
        } else {
          entry = (Entry) pending.firstElement();
          pending.removeElementAt(0x00);
        }

        if ((entry != null) && (isReady(entry))) {

          entry.slot.decrementCredits();

          entry.slot.setPosition((sign) ? ((byte) 0x00)
              : ((byte) (entry.slot.getPosition() - 0x01)));

          Slot slot = entry.slot;

          if (flags.isBlocked((byte) 0x00)) {

            if ((slot.getCredits() == 0x00)
                && (flags.releaseBlocked((byte) 0x00))) {
              waitQueue.insertFirst(slots[0x00].linkOf());
            }
          }
        }

        operator--;

      } while (operator > 0x00);

    } else if (sequence != range) {

      // Any other sequence except range itself means the two sides disagree, so the state is
      // reset; a payload is still delivered.
      resetState();

      if (!header.isLast()) {

        if (packet.getLength() > 0x00) {

          byte slot = header.getSlot();

          if (!hasSlot(slot)) {
            return;
          }

          frames[slot].process(packet);
        }
      }

      return;
    }

    byte type = header.getType();

    Enumeration elements = pending.elements();

    switch (type) {

      // Types 1 and 2 zero credit and set head to the peer's sequence, so fill resends pending
      // entries from the front.
      case 0x01:
      case 0x02: {

        // Type 2 also marks the first entry done and, when it is ready, marks later ready entries
        // of the same slot done, then blocks and activates flag bit 0.
        if ((type == ((byte) 0x02)) && (elements.hasMoreElements())) {

          Entry entry = (Entry) elements.nextElement();

          entry.done = true;

          if (isReady(entry)) {

            Slot slot = entry.slot;

            slot.setPosition((byte) 0x00);

            while (elements.hasMoreElements()) {

              Entry instance = (Entry) elements.nextElement();

              if (isReady(instance)) {

                instance.slot.setPosition((byte) 0x00);

                if (instance.slot == slot) {
                  instance.done = true;
                }
              }
            }

            flags.block((byte) 0x00);

            flags.activate((byte) 0x00);
          }
        }

        while (elements.hasMoreElements()) {

          Entry entry = (Entry) elements.nextElement();

          if (!isReady(entry)) {
            continue;
          }

          entry.slot.setPosition((byte) 0x00);
        }

        credit = 0x00;

        head = sequence;

        break;
      }

      default: {
        break;
      }
    }

    byte slot = header.getSlot();

    boolean last = header.isLast();

    // Last headers are checked with isZeroSlot, others with hasSlot. On failure the header only
    // updates the flags and the route id exchange, and no payload is delivered.
    if ((last) ? (!isZeroSlot(slot)) : (!hasSlot(slot))) {

      if ((last) || (type == 0x07)) {
        flags.enqueue(slot);
      }

      if ((last) || (type == 0x03)) {

        active = true;

        byte origin = header.getRouteId();

        // A matching route id completes the exchange via bumpFlag, unless a non-type-3 header
        // arrives while a flush is outstanding. A route id up to 7 steps ahead sets dirty so fill
        // answers.
        if ((origin != this.sequence) || ((type != 0x03) && (flushed))) {

          if (isBehind(this.sequence, origin)) {
            dirty = true;
          }

        } else {
          bumpFlag();
        }
      }

      return;
    }

    // Control types map onto SlotSet calls for the addressed slot: 4 release, 5 activate, 6
    // reserve, 7 enqueue and promote. A data header with a payload promotes.
    switch (type) {

      case 0x04: {

        // No Slot is ever stored in slots, so a release has nothing to queue.
        if ((flags.release(slot)) && (slots[slot] != null)) {
          waitQueue.insertFirst(slots[slot].linkOf());
        }

        break;
      }

      case 0x05: {
        flags.activate(slot);
        break;
      }

      case 0x06: {
        flags.reserve(slot);
        break;
      }

      case 0x07: {

        flags.enqueue(slot);

        flags.promote(slot);

        break;
      }

      default: {

        if (packet.getLength() > 0x00) {
          flags.promote(slot);
        }

        break;
      }
    }

    if (!last) {

      // Type 3 on a data header runs the route id check before the payload is delivered.
      if (type == 0x03) {

        active = true;

        byte origin = header.getRouteId();

        if (origin == this.sequence) {
          bumpFlag();
        } else {

          if (isBehind(this.sequence, origin)) {
            dirty = true;
          }
        }
      }

      if (packet.getLength() > 0x00) {
        frames[slot].process(packet);
      }

    } else {

      active = true;

      byte origin = header.getRouteId();

      if (origin != this.sequence) {

        if (isBehind(this.sequence, origin)) {
          dirty = true;
        }

      } else {

        // The first matching last header records the slot as pending and sets flushed and dirty,
        // unless the slot reports busy; in that case the slot is flushed and the exchange
        // completes at once.
        if (!flushed) {

          Slot slot0 = slots[slot];

          packet.getLength();

          if (!slot0.isBusy()) {

            flags.setPending(slot);

            flushed = true;

            dirty = true;

          } else {

            flags.flushPending(slot);

            bumpFlag();
          }

        } else {
          dirty = true;
        }
      }
    }
  }

  /**
   * Writes the next outgoing header into header and any data into packet. Returns false when there
   * is nothing to send.
   */
  public final boolean fill(PacketHeader header, Packet packet, boolean force,
      boolean shadow) {

    if (state <= 0x02) {

      // Each handshake step is announced once, carrying state as head with flags 0xB0; announcing
      // step 2 moves state to 3, which ends the handshake.
      if (initial) {

        initial = false;

        header.head = (byte) (state);

        header.flags = ((byte) 0xB0);

        if (state == 0x02) {
          state++;
        }

        if (packet != null) {
          packet.setData(null);
        }

        return true;
      }

      // During the handshake only endpoint data goes out, with zero sequence fields. Endpoints
      // that decline are dropped from sendQueue.
      while (true) {

        Link link = sendQueue.pollFirst();

        if (link == null) {
          break;
        }

        DataEndpoint frame = link.asEndpoint();

        if ((owns(frame)) && (frame.tryProcess(packet))) {

          header.set((byte) 0x00, (byte) 0x00);

          header.set(frame.getSlotIndex(), (byte) 0x00, false);

          return true;
        }
      }

      return false;
    }

    boolean special = false;

    byte type = 0x00;

    // A pending dirty answer on the shadow path comes first: type 2 while a flush is outstanding,
    // otherwise type 1.
    if ((shadow) && (dirty)) {

      dirty = false;

      special = true;
      type = ((flushed) ? ((byte) 0x02) : ((byte) 0x01));
    }

    byte slot = -1;

    boolean directed = false;

    // Otherwise the SlotSet may supply a control type, queued slots before ready ones. directed
    // pins the slot, so only data for that slot can share the header.
    if (!special) {

      slot = flags.takeQueued();

      if (slot >= 0) {

        special = true;
        type =
            ((!isZeroSlot(slot)) ? ((byte) 0x06) : ((flags.isPending(slot))
                ? ((byte) 0x05) : ((byte) 0x04)));

        directed = true;

      } else {

        slot = flags.takeReady();

        if (slot >= 0) {

          special = true;
          type = ((byte) 0x07);

          directed = true;
        }
      }
    }

    boolean emitted = false;

    boolean fetched = false;

    // At most two turns, one per source, so a single fill carries at most one payload.
    given: for (int turn = 0x00; turn < 0x02; turn++) {

      boolean flow = toggle;

      toggle = !toggle;

      if (flow) {

        while (true) {

          Link link = sendQueue.peekFirst();

          if (link == null) {
            break;
          }

          DataEndpoint frame = link.asEndpoint();

          if (!owns(frame)) {

            sendQueue.removeFirst();

            continue;
          }

          // When the slot is already fixed, an endpoint for another slot stays queued and this
          // source yields.
          boolean busy = directed;

          if (busy) {
            busy = slot != frame.getSlotIndex();
          }

          if (busy) {
            break;
          }

          sendQueue.removeFirst();

          if (frame.tryProcess(packet)) {

            fetched = true;

            if (!directed) {
              directed = true;
              slot = frame.getSlotIndex();
            }

            break given;
          }
        }

      } else {

        // credit indexes the first unsent entry. Entries that are already done or not ready are
        // marked done and, if no control type is set yet, sent as a type 3 marker that advances
        // credit.
        if (credit < pending.size()) {

          Entry entry = (Entry) pending.elementAt(credit);

          boolean ready = isReady(entry);

          if (!entry.done) {

            if (ready) {

              Slot slot0 = entry.slot;

              boolean busy = directed;

              if (busy) {
                busy = slot != ((byte) 0x00);
              }

              if (busy) {
                continue;
              }

              slot0.getPosition();

              if (slot0.hasMore()) {

                if (!directed) {
                  directed = true;
                  slot = ((byte) 0x00);
                }

                slot0.incrementPosition();

                credit++;

                emitted = true;

                fetched = true;

                break given;
              }

              entry.done = true;

              if (!special) {

                special = true;
                type = 0x03;

                slot0.incrementPosition();

                credit++;
              }

              continue;
            }

            entry.done = true;
          }

          if (!special) {

            special = true;
            type = 0x03;

            if (ready) {
              entry.slot.incrementPosition();
            }

            credit++;
          }

        } else if ((8 - pending.size()) > 0) {

          while (true) {

            Link link = waitQueue.peekFirst();

            if (link == null) {
              break;
            }

            Slot slot0 = link.asSlot();

            boolean held = (isSlotHeld(slot0)) && (flags.isFree(((byte) 0x00)));

            if (!held) {
              waitQueue.removeFirst();
              continue;
            }

            boolean busy = directed;

            if (busy) {
              busy = slot != ((byte) 0x00);
            }

            if (busy) {
              break;
            }

            waitQueue.removeFirst();

            slot0.getCredits();

            byte grant = 0x00;

            grant = slot0.hasMore() ? ((byte) 0x01) : grant;

            if (grant == 0x00) {
              continue;
            }

            // The new entry's position starts at the slot's updated credit count.
            slot0.setPosition(slot0.incrementCredits());

            Entry entry = new Entry();

            entry.slot = slot0;
            entry.state = ((byte) 0x00);
            entry.done = false;

            pending.addElement(entry);

            if (!directed) {
              directed = true;
              slot = ((byte) 0x00);
            }

            credit++;

            emitted = true;

            fetched = true;

            break given;
          }
        }
      }
    }

    // The header uses head as it stood before advance, so each window entry gets its own 4-bit
    // sequence.
    byte position = head;

    if (fetched) {

      // head moves only for entry data or a type 3 marker, the items that occupy the window.
      if ((emitted) || ((special) && (type == 0x03))) {
        advance();
      }

    } else {

      // With no payload and no control type, a header goes out only to answer activity that
      // receive saw since the last header.
      if (!special) {

        if (!active) {
          return false;
        }
      }

      if ((special) && (type == 0x03)) {
        advance();
      }

      if (!directed) {
        slot = (byte) 0x00;
      }

      if (packet != null) {
        packet.setData(null);
      }
    }

    if (!special) {
      type = 0x00;
    }

    active = false;

    header.set(position, this.sequence);

    header.set(slot, type, emitted);

    return true;
  }

  /**
   * Rewinds the window, e.g. head 5 with credit 3 becomes 2, so fill resends those entries; ready
   * entries restart at position 0.
   */
  public final void flush() {

    Enumeration elements = pending.elements();

    while (elements.hasMoreElements()) {

      Entry entry = (Entry) elements.nextElement();

      if (isReady(entry)) {
        entry.slot.setPosition((byte) 0x00);
      }
    }

    head = (byte) ((head - credit) & 0x0F);

    credit = 0x00;
  }

  private boolean isReady(Entry entry) {

    // An entry counts as ready only when isSlotHeld accepts its slot and its state is zero.
    if (!isSlotHeld(entry.slot)) {
      return false;
    }

    return entry.state == 0x00;
  }

  /**
   * Drops every pending entry and returns all counters and booleans to their start values. Only
   * the SlotSet's flags bits survive, copied into a fresh SlotSet.
   */
  private void resetState() {

    Slot[] slots = this.slots;

    for (int slot = 0x00; slot < slots.length; slot++) {
      isSlotHeld(slots[slot]);
    }

    while (!pending.isEmpty()) {

      Entry entry = (Entry) pending.firstElement();

      pending.removeElementAt(0x00);

      if (isReady(entry)) {

        entry.slot.resetCredits((byte) 0x00);

        entry.slot.setPosition((byte) 0x00);
      }
    }

    short origin = flags.flags;

    flags = new SlotSet();

    flags.flags = ((short) origin);

    state = 0x00;
    credit = 0x00;

    head = 0x00;
    target = 0x00;

    sequence = 0x00;

    initial = true;
    flushed = false;
    dirty = false;
    active = false;

    reset = false;
  }

  private void advance() {

    // Moves head forward mod 16, and moves target with it when target was behind, so target tracks
    // the newest head sent.
    head = (byte) ((head + 0x01) & 0x0F);

    if (inWindow(target, head)) {
      target = head;
    }
  }

  private void bumpFlag() {

    // Ends one route id round: the next sequence mod 16, with no flush or answer outstanding.
    sequence = (byte) ((sequence + 0x01) & 0x0F);

    flushed = false;
    dirty = false;
  }

  // Compares 4-bit sequence numbers modulo 16
  private static boolean inWindow(byte value, byte base) {
    // True when base is 1 to 8 steps after value, e.g. value 2 and base 5 give (2-5)&8 = 8.
    return ((byte) ((value - base) & 0x08)) != ((byte) 0x00);
  }

  private static boolean isBehind(byte value, byte other) {
    // True when other equals value or is up to 7 steps after it, e.g. value 5 and other 7 give
    // (7-5)&8 = 0.
    return !(((byte) ((other - value) & 0x08)) != ((byte) 0x00));
  }

}
