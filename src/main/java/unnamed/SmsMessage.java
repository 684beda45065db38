package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An SMS message
 */
public final class SmsMessage {

  /**
   * Message body
   */
  public String text = "";
  /**
   * Receiver or sender phone number
   */
  public String address = "";
  /**
   * Message encoding type
   */
  public int messageType = 0;

  /**Encoded message (PDU)*/
  public String pdu = "";

  /**
   * SMS service center timestamp
   */
  private Date serviceTime = null;
  /**
   * SMS settings
   */
  public SmsSettings settings;

  /**
   * Send attempts left
   */
  public int attemptsLeft = 10;
  /**
   * Status
   */
  public int status = 0;

  /**
   * Used for multi-part messages
   */
  private byte sequence;
  /**
   * Shared across all instances and wraps from 127 to -128, so only 256 distinct concatenation
   * references exist before values repeat.
   */
  private static byte sequenceCounter = 0;

  public SmsMessage()
  {
    text = "";
    address = "";
    messageType = 0;
    pdu = "";
    serviceTime = null;
    settings = new SmsSettings();
    attemptsLeft = 10;
    status = 0;
    // Each constructor bumps the counter; the delegating constructors call this() first, so one
    // object consumes two or three counter values.
    sequence = ++sequenceCounter;
  }

  /**
   *
   * @param address string
   * @param text string
   * @param type int
   */
  private SmsMessage(final String address, final String text, final int type)
  {
    this();

    this.text = text;
    this.address = address;
    // The type argument is ignored here; messageType stays 0.
    this.messageType = 0;
    settings = new SmsSettings();
    attemptsLeft = 10;
    status = 0;
    sequence = ++sequenceCounter;
  }

  /**
   *
   * @param address string
   * @param text string
   */
  public SmsMessage(final String address, final String text)
  {
    this(address, text, 0);
  }

  /**
   *
   * @param address string
   * @param text string
   * @param messageType int
   * @param settings SmsSettings
   */
  public SmsMessage(final String address,
                    final String text,
                    final int messageType,
                    final SmsSettings settings)
  {
    this();

    this.text = text;
    this.address = address;
    this.messageType = messageType;
    // A null settings argument is replaced by fresh defaults, so settings is never null after
    // construction.
    this.settings = (settings != null) ? settings : new SmsSettings();
    this.attemptsLeft = 10;
    this.status = 0;
    this.sequence = ++sequenceCounter;

  }

  /**
   *
   * @return boolean
   */
  public final boolean decodePdu()
  {
    boolean result = true;
    boolean udhi = false;
    boolean submit = false;
    int headerLength = 0;
    text = "";

    try
    {
      // Skip the SMSC address
      int ptr = 2 * Integer.parseInt(pdu.substring(0, 2), 16) + 2;
      int tmp = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
      // Bit 1 of the first octet set means a message type this parser does not handle; decoding
      // returns false.
      if ((tmp & 0x02) == 0) {
        udhi = (tmp & 0x40) > 0;
        // Type bits equal to 1 mark SMS-SUBMIT, which carries an extra message-reference octet
        // skipped next.
        submit = (tmp & 0x03) == 1;
        if (submit) {
          ptr += 2;
        }
        ptr += 2;
        // Return Adress
        int alen = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
        ptr += 2;
        int addrType = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
        if (addrType == 0x91) {
          address = "+";
        } else {
          address = "";
        }
        ptr += 2;
        boolean odd = (alen % 2) > 0;
        // Semi-octet address: alen counts digits, so 11 digits occupy 6 octets with a trailing
        // filler nibble.
        int elen = (alen + 1) / 2;
        String address_encoded = pdu.substring(ptr, ptr + 2 * elen);
        ptr += 2 * elen;
        byte ea[] = address_encoded.getBytes();
        byte[] a = new byte[odd ? (ea.length - 1) : ea.length];
        // Swaps each hex digit pair; for an odd length the final filler digit is dropped because
        // the output array is one shorter.
        for (int i = 0; i < elen; i++) {
          a[2 * i] = ea[(2 * i) + 1];
          if (odd) {
            if ((2 * i) + 2 < 2 * elen) {
              a[(2 * i) + 1] = ea[2 * i];
            }
          } else {
            if ((2 * i) + 1 < 2 * elen) {
              a[(2 * i) + 1] = ea[2 * i];
            }
          }
        }
        address += new String(a);

        // TP PID
        int pid = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
        ptr += 2;
        // TP DCS
        int dcs_alphabet = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
        ptr += 2;
        // Maps DCS onto the internal alphabet codes: 1 = GSM 7-bit, 2 = 8-bit data, 3 = UCS2.
        if (dcs_alphabet == 0 || (dcs_alphabet & 0xfc) == 0xf0) {
          dcs_alphabet = 1;
        } else if ((dcs_alphabet & 0xfc) == 0xf4) {
          dcs_alphabet = 2;
        } else if ((dcs_alphabet & 0xe0) == 0 && ((dcs_alphabet & 0x0c) != 0)) {
          if ((dcs_alphabet & 0x0c) == 0x08) {
            dcs_alphabet = 3;
          } else if ((dcs_alphabet & 0x0c) == 0x04) {
            dcs_alphabet = 2;
          } else {
            dcs_alphabet = 1;
          }
        } else {
          dcs_alphabet = 1;
        }
        // TP SCTS
        if (!submit) // deliver
        {
          // A malformed timestamp leaves serviceTime null rather than failing the whole decode.
          try {
            String scts = pdu.substring(ptr, ptr + 14);
            Date d = new Date();
            // the fields are the sender's local time: read them as GMT, then take off the zone
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.MILLISECOND, 0);
            serviceTime = scts.length() == 14
                         ? c.getTime()
                         : d;
            if (scts.length() == 14) {
              // Timestamp digits are nibble-swapped decimal; "21" becomes "12", giving year 2012.
              c.set(Calendar.YEAR, 2000 + Integer.parseInt(smsSwapNibbles(scts.substring(0, 2))));
              c.set(Calendar.MONTH, Integer.parseInt(smsSwapNibbles(scts.substring(2, 4))) - 1);
              c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(smsSwapNibbles(scts.substring(4, 6))));
              c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(smsSwapNibbles(scts.substring(6, 8))));
              c.set(Calendar.MINUTE, Integer.parseInt(smsSwapNibbles(scts.substring(8, 10))));
              c.set(Calendar.SECOND, Integer.parseInt(smsSwapNibbles(scts.substring(10, 12))));
              // zone in quarters of an hour: bit 7 the sign (after the swap), then two BCD digits
              int tzs = Integer.parseInt(smsSwapNibbles(scts.substring(12, 14)), 16);
              int quarters = ((tzs >> 4) & 0x7) * 10 + (tzs & 0xF);
              serviceTime = new Date(c.getTime().getTime() - ((tzs & 0x80) != 0 ? -quarters : quarters) * 900000L);
            }
          } catch (Exception e) {
            serviceTime = null;
          }
          ptr += 14;
        } else // submit
        {
          // For SUBMIT, the validity-period format bits choose how many hex digits to skip: 14 for
          // the two 7-octet forms, 2 for the relative form.
          switch (tmp & 0x18) {
            case 0x08:
            case 0x18:
              ptr += 14;
              break;
            case 0x10:
              ptr += 2;
              break;
            default:
              break;
          }
        }
        // User Data Length
        int udl = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
        ptr += 2;
        String tmp_pdu = pdu.substring(ptr);
        // encoded includes the UDHL octet and header when UDHI is set; headerLength later skips
        // them.
        byte[] encoded = new byte[tmp_pdu.length() / 2];
        int b = 0;
        // Convert the hex encoded body to signed bytes
        for (int i = 0; i < encoded.length; i++) {
          b = Integer.parseInt(tmp_pdu.substring(2 * i, 2 * (i + 1)), 16);
          if (b > 127) {
            b -= 256;
          }
          encoded[i] = (byte) b;
        }
        // User Data
        if (udhi) {
          int udhl = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
          int udl_end = 2 * udhl;
          int udlb = 0;
          // Parse UDHs
          boolean loop = true;
          // Walks header elements until the consumed length reaches UDHL; ptr ends after the
          // header but only headerLength is used afterwards.
          while (loop)
          {
            ptr += 2;
            udlb += 2;
            tmp = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
            ptr += 2;
            udlb += 2;
            int l = Integer.parseInt(pdu.substring(ptr, ptr + 2), 16);
            ptr += 2;
            udlb += 2;
            if (tmp == 0x05)
            {
              // IEI 0x05: skip two 4-digit fields
              ptr += 4;
              ptr += 4;
            } else {
              ptr += 2 * l;
            }
            udlb += 2 * l;
            if (udlb >= udl_end) {
              loop = false;
            }
          }
          switch (dcs_alphabet) {
            case 2:
            case 3:
              headerLength = udhl + 1;
              break;
            default:
              // Header length in septets, rounded up with fill bits: UDHL 5 gives (5*8)/7+2 = 7
              // septets including the length octet.
              headerLength = (udhl << 3) / 7 + 2;
              break;
          }
        } else {
          headerLength = 0;
        }
        // Decode User Data
        switch (dcs_alphabet) {
          // Unknown alphabets fall back to GSM 7-bit unpacking.
          default:
            text = GsmCharset.fromGsm7((unpackSeptets(encoded, udl, headerLength)));
            break;
          case 2:
            text = GsmCharset.from8Bit(copyBytes(encoded, udl, headerLength));
            break;
          case 3:
            text = decodeUcs2(encoded, udl, headerLength);
            break;
        }
        logDebug("decodeSMS");
        logDebug("TEXT: " + text);
        logDebug("DA: " + address);
        if (udhi) {
          logDebug("UDHI: " + udhi);
        }
        logDebug("SCTS: " + (serviceTime != null ? serviceTime.toString() : "null"));
      } else {
        // Neither sms-submit nor sms-deliver, cant decode!
        result = false;
      }
    } catch (Exception e) {
      System.out.println("@SmsMessage: EXCEPTION");
      System.out.println(e.getMessage());
      e.printStackTrace();
      result = false;
    }
    return result;
  }

  /**
   *
   * @param encoded byte[]
   * @param udl int
   * @param offset int
   * @return byte[]
   */
  private static byte[] unpackSeptets(final byte[] encoded, int udl, int offset) {
    byte[] result = new byte[(udl - offset)];
    int c;
    int b1 = 0;
    int j = 0;
    for (int i = 0; i < (encoded.length); i = i + 7) {
      c = 0x7f;
      // Each group of 7 octets yields 8 septets; the last group may be shorter.
      int ub = (i + 8) > encoded.length
               ? encoded.length - i + 1
               : 8;
      // udl counts septets still wanted and stops the unpacking even if octets remain.
      for (int i1 = 0; (i1 < ub) && udl != 0; i1++, udl--) {
        try {
          b1 = encoded[i + i1] & c;
        } catch (ArrayIndexOutOfBoundsException e1) {
          b1 = 0;
        }
        int b2 = 0;
        try {
          b2 = encoded[i + i1 - 1] & 0xff;
        } catch (ArrayIndexOutOfBoundsException e1) {
          b2 = 0;
        }
        // Combines this octet's low bits, shifted up, with the carry bits from the previous octet.
        byte b3 = (byte) (b1 << i1 | b2 >>> (8 - i1));
        // The first offset septets belong to the header and are discarded.
        if (offset == 0) {
          result[j++] = b3;
        } else {
          offset--;
        }
        c >>= 1;
      }
    }
    return result;
  }

  /**
   *
   * @param encoded byte[]
   * @param udl int
   * @param offset int
   * @return byte[]
   */
  private static byte[] copyBytes(final byte[] encoded, int udl, int offset)
  {
    // udl here counts octets including the header, so udl must not exceed encoded.length.
    byte[] result = new byte[(udl - offset)];

    int j = 0;
    for (int i = 0; i < udl; i++) {
      if (offset == 0) {
        result[j++] = encoded[i];
      } else {
        offset--;
      }
    }
    return result;
  }

  /**
   *
   * @param encoded byte[]
   * @param udl int
   * @param offset int
   * @return String
   */
  private static String decodeUcs2(final byte[] encoded, final int udl, final int offset)
  {
    StringBuffer s = new StringBuffer((udl - offset) / 2);

    int b1, b2;
    // Starts after the header and pairs big-endian octets into chars; an odd trailing octet is
    // ignored.
    for (int i = offset; i < encoded.length - 1; i += 2) {
      b1 = encoded[i] << 8 & 0xff00;
      b2 = encoded[i + 1] & 0xff;
      s.append((char) (b1 | b2));
    }
    return s.toString();
  }

  /**
   *
   * @param s String
   */
  private static void logDebug(String s) {
    if (s != null) {
      System.out.println("@SmsMessage: " + s);
    }
  }

  /**
   *
   * @param s String
   * @return String
   */
  private static String smsSwapNibbles(final String s)
  {
    // Expects at least two characters; swaps the first two and drops any others.
    StringBuffer buf = new StringBuffer("xx");
    buf.setCharAt(0, s.charAt(1));
    buf.setCharAt(1, s.charAt(0));
    return buf.toString();
  }

  /**
   *
   * @return byte[][]
   */
  public final byte[][] encodePdus()
  {
    // The GSM-7 coded form stays local, so a retry encodes the original text again.
    String text = this.text;
    int dcs_alphabet;
    byte[][] result;
    // Encoding Detection
    // Use GSM character set?
    if (GsmCharset.isGsm7(text)) {
      dcs_alphabet = 1;
    } else {
      dcs_alphabet = 3;
    }
    // Calculate number of PDUs
    int pdu_count = 1;
    switch (dcs_alphabet) {
      default:
        text = GsmCharset.toGsm7(text);
        if (text.length() > 160) {
          // Multipart capacity is 153 septets per part: 161 characters gives (161+152)/153 = 2
          // parts.
          pdu_count = ((text.length() + 152) / 153);
        }
        break;
      case 2:
      case 3:
        if (text.length() > 70) {
          // UCS2 parts hold 67 characters each: 71 characters gives (71+66)/67 = 2 parts.
          pdu_count = ((text.length() + 66) / 67);
        }
        break;
    }
    result = new byte[pdu_count][];
    int tp_udhi = pdu_count > 1 ? 1 : 0;
    for (int i = 0; i < pdu_count; i++) {
      ByteArrayOutputStream pdu = new ByteArrayOutputStream(200);
      // Zero-length SMSC field tells the modem to use its stored service centre.
      pdu.write(0x00);
      // 0x11 is SMS-SUBMIT with relative validity period; 0x51 also sets the UDHI bit for
      // multipart parts.
      pdu.write(tp_udhi != 0 ? 0x51 : 0x11);
      // Message reference 0 lets the modem assign one.
      pdu.write(0x00);
      // DA
      writeAddress(pdu, address);
      // PID
      pdu.write(0x00);
      // DCS
      switch (dcs_alphabet) {
        default:
          pdu.write(0x00);
          break;
        case 2:
          pdu.write(0x04);
          break;
        case 3:
          pdu.write(0x08);
          break;
      }
      pdu.write(0xAA); // Maximum Validity Interval
      // User Data (Body-Text)
      writeUserData(pdu, text, dcs_alphabet, i, pdu_count);
      result[i] = pdu.toByteArray();
    }
    return result;
  }

  /**
   *
   * @param pdu ByteArrayOutputStream
   * @param address String
   */
  private static void writeAddress(ByteArrayOutputStream pdu, String address) {
    // DA
    int addr_type;
    if (address.startsWith("+")) {
      address = address.substring(1);
      addr_type = 0x91;
    } else {
      addr_type = 0x81;
    }
    int addr_len = address.length();
    if (address.length() % 2 != 0) {
      // Odd digit counts are padded with an F nibble; the length octet still holds the original
      // digit count.
      address += 'F';
    }
    pdu.write(addr_len);
    pdu.write(addr_type);
    for (int i = 0, slen = address.length(); i < slen; i += 2) {
      // Each octet stores the second digit in its high nibble and the first in its low nibble.
      int a = Character.digit(address.charAt(i + 1), 16);
      int b = Character.digit(address.charAt(i), 16);
      pdu.write((a << 4) + b);
    }
  }

  /**
   *
   * @param pdu ByteArrayOutputStream
   * @param part int
   * @param pdu_count int
   */
  private void writeUdhHeader(ByteArrayOutputStream pdu, int part, int pdu_count)
  {
    // Concatenation header with an 8-bit reference; all parts of one message share the same
    // sequence value.
    pdu.write(0x05); // UDHL: 5 Bytes
    pdu.write(0x00); // IEI: Concatenated messages
    pdu.write(0x03); // IEDL: 3 Bytes
    pdu.write(sequence); // Sequence (all parts)
    pdu.write(pdu_count); // Number of parts
    pdu.write(part + 1); // Current part (1st part is a #1 - not 0..)
  }

  /**
   *
   * @param pdu ByteArrayOutputStream
   * @param text String
   * @param dcs_alphabet int
   * @param part int
   * @param pdu_count int
   */
  private void writeUserData(ByteArrayOutputStream pdu,
                             String text,
                             int dcs_alphabet,
                             int part,
                             int pdu_count)
  {
    try {
      try {
        int len = text.length();
        boolean tp_udhi = pdu_count > 1;

        switch (dcs_alphabet) {
          case 1:
            byte[] encoded;
            if (tp_udhi) // UDHI present, maximum supported length is 153 septets
            {
              int sidx = part * (153);
              int elen = len - sidx > (153) ? (153) : len - sidx;
              encoded = text.substring(sidx, sidx + elen).getBytes();
              // Length in septets: 7 header septets (6 header octets plus fill bits) plus the
              // text.
              pdu.write(elen + 7); // User data length including the header
              writeUdhHeader(pdu, part, pdu_count);
            } else {
              encoded = text.getBytes();
              pdu.write(len); // Write text length, UDHL does not count
            }
            // One fill bit aligns the text to a septet boundary after the 6-octet header.
            encoded = packSeptets(encoded, tp_udhi ? 1 : 0); // One fill bit after the header
            pdu.write(encoded); // Write Userdata
            break;
          case 2:
            if (tp_udhi) // UDHI present, maximum supported length is 134 bytes
            {
              int sidx = part * (134);
              int elen = len - sidx > (134) ? (134) : len - sidx;
              encoded = encode8Bit(text.substring(sidx, sidx + elen));
              pdu.write(elen + 6); // User data length including the header
              writeUdhHeader(pdu, part, pdu_count);
            } else {
              encoded = encode8Bit(text);
              pdu.write(len); // Write length
            }
            pdu.write(encoded);
            break;
          case 3:
            if (tp_udhi) // UDHI present, maximum supported length is 67 chars
            {
              int sidx = part * 67;
              int elen = len - sidx > 67 ? 67 : len - sidx;
              encoded = encodeUcs2(text.substring(sidx, sidx + elen));
              pdu.write((elen * 2) + 6); // User data length including the header
              writeUdhHeader(pdu, part, pdu_count);
            } else {
              encoded = encodeUcs2(text);
              // The UCS2 length is counted in octets, not characters.
              pdu.write(encoded.length);
            }
            pdu.write(encoded);
            break;
          default:
            throw new Exception("Unupported SMS encoding: " + dcs_alphabet);
        }
      } catch (IOException e) {

      }
    } catch (Throwable t) {
      // Rethrows any checked exception unchecked so callers need no throws clause.
      throw sneakyThrow(t);
    }
  }

  /**
   *
   * @param srcData byte[]
   * @param offset int
   * @return byte[]
   */
  private static byte[] packSeptets(final byte[] srcData, final int offset) {
    byte[] pac;

    int i;
    /* Bytes needed to send n septets */
    int pacLen = 7 * srcData.length + offset + 7;
    pacLen /= 8;
    pac = new byte[pacLen];

    int nibBit = offset; /* Offset for first nibble (= 1 when UDHI is set) */
    byte temp = 0;
    for (i = 0; i < srcData.length; i++)
    {
      temp = srcData[i];
      int j = nibBit >> 3;
      int k = nibBit & 0x07;
      pac[j] |= temp << k;
      // When a septet straddles an octet boundary, its upper bits spill into the next octet.
      if (k >= 2)
        pac[j + 1] = (byte) (temp >> 8 - k);
      nibBit += 7;
    }
    return pac;
  }

  /**
   *
   * @param str String
   * @return byte[]
   */
  private static byte[] encodeUcs2(final String str) {
    byte[] encoded = new byte[str.length() << 1];
    char ch;
    int i = 0;
    for (int j = 0; j < str.length(); j++) {
      ch = str.charAt(j);
      encoded[i++] = (byte) ((ch >> 8) & 0xff);
      // Big-endian UTF-16; characters outside the BMP are written as two surrogate chars.
      encoded[i++] = (byte) ch;
    }
    return encoded;
  }

  /**
   *
   * @param str String
   * @return byte[]
   */
  private static byte[] encode8Bit(final String str)
  {
    byte[] encoded = new byte[str.length()];
    char ch;
    for (int i = 0; i < str.length(); i++) {
      ch = str.charAt(i);
      // Keeps only the low 8 bits of each char.
      encoded[i] = (byte) ch;
    }
    return encoded;
  }

  /**
   *
   * @param buf byte[]
   * @return int
   */
  public static int getTpduLength(byte[] buf)
  {
    // Treats buf[0] as the SMSC prefix length and returns the remaining octet count.
    return buf.length - buf[0] - 1;
  }

  /**
   * Rethrows a checked exception without declaring it.
   *
   * @param thrown Throwable
   * @return never returns normally
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
