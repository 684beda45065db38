package com.dornelia.config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Test helper: writes a configuration brick in the layout documented at the top of DeviceConfig
 * (little-endian numbers, str = length, UTF-8 bytes, one 0 byte).
 */
final class BrickWriter {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	BrickWriter u8(int v) {
		// Only the low 8 bits are kept, because ByteArrayOutputStream.write drops the rest.
		out.write(v);
		return this;
	}

	BrickWriter u16(int v) {
		// Little-endian, low byte first: 0x1234 gives 34 12.
		return u8(v).u8(v >> 8);
	}

	BrickWriter i32(int v) {
		return u16(v).u16(v >> 16);
	}

	BrickWriter i64(long v) {
		// The int cast keeps the low 32 bits. The unsigned shift gives the high half.
		return i32((int) v).i32((int) (v >>> 32));
	}

	BrickWriter f64(double v) {
		return i64(Double.doubleToLongBits(v));
	}

	/** A count: one byte below 255, else 0xFF and a u16. */
	BrickWriter len(int n) {
		// 254 gives FE, 255 gives FF FF 00, and 300 gives FF 2C 01.
		return n < 0xFF ? u8(n) : u8(0xFF).u16(n);
	}

	BrickWriter str(String s) {
		try {
			// The count is of UTF-8 bytes, not chars, and the 0 byte follows the bytes.
			byte[] b = s.getBytes("UTF-8");
			len(b.length);
			out.write(b, 0, b.length);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return u8(0);
	}

	/** A user reference by index, or a group reference (0xFE first). */
	BrickWriter tag(int index, boolean group) {
		if (group) {
			u8(0xFE);
		}
		return len(index);
	}

	BrickWriter key(int bus, int slave, int kind, int index) {
		return u8(bus).u8(slave).u8(kind).u16(index);
	}

	BrickWriter sched(long minutes, int hours, int days, int months, int weekdays, int eventId) {
		return i64(minutes).i32(hours).i32(days).u16(months).u8(weekdays).u16(eventId);
	}

	/** Header, identity and plain general, local, cml, mqtt and text sections. */
	static BrickWriter start(int deviceType, String name, String code, String serialConfig, int slaveProtocol) {
		BrickWriter w = new BrickWriter();
		// Field order must match DeviceConfig's reader byte for byte. "CFG" and format 1 open the
		// brick.
		w.u8('C').u8('F').u8('G').u8(1).u8(deviceType).i32(0).str(name).str(code).str("");
		w.i32(0).i32(3600000).u16(1).u16(100).u16(1000).u16(1000).str("").i32(0).str("").u16(0).u16(0).len(0).len(0);
		w.str(serialConfig).u8(slaveProtocol).u16(0).u16(0);
		w.u8(2).u16(0xFFFF).u16(1883).u8(0).u16(60).str("broker.example");
		w.u8(0).str("").u16(1883).u8(0).u16(60).str("").str("").str("").str("");
		// Closes with an empty count. Callers append the serials count and records next.
		return w.len(0);
	}

	static BrickWriter start(int deviceType, String name, String code) {
		return start(deviceType, name, code, "", 0);
	}

	/** One serials record. */
	BrickWriter serial(String name, int address, int deviceType) {
		return str(name).u8(address).u8(0).u8(0).u8(0).u8(deviceType).u8(0).u8(address).u16(50);
	}

	/** One enabled user record with no prefix, endpoint, flags or output. */
	BrickWriter user(String phone, String name, int permissions) {
		// The trailing 1 marks the user enabled. permissions is one byte, so values above 255 are
		// cut.
		return str(phone).str(name).str("").str("").u8(permissions).u8(0).u8(0).u8(1);
	}

	/** A point head: pointId, flags, name, source key. */
	BrickWriter point(int id, int flags, String name, int bus, int slave, int kind, int index) {
		return u16(id).u16(flags).str(name).key(bus, slave, kind, index);
	}

	/** gprs and reporter sections, the end of the brick. */
	BrickWriter end(String apn) {
		str(apn).str("").str("").str("").str("").u16(0).u8(0);
		// The reporter fields match the ReporterConfig defaults: none, empty host, port 80, empty
		// url and key.
		return str("none").str("").u16(80).str("").str("");
	}

	int position() {
		// Bytes written so far, usable as an offset into the brick.
		return out.size();
	}

	byte[] toBytes() {
		return out.toByteArray();
	}
}
