/*
 * Reads and writes the length-prefixed tables of the data files and saves, and also loads images
 * and draws random numbers. Each table starts with a short count and then holds that many rows,
 * and each row is a short length followed by its values. A cube is a count followed by that many
 * tables. Each writer puts data in the order its matching reader takes it back out, so a saved
 * cube reads back as the same nesting.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Loads images, gives random numbers, and reads and writes the tables of the data files and
 * saves. A table is a short count and then its rows; a row of shorts or bytes is a short length
 * and then its values.
 */
public final class ImageLoader {
	private static final Random random = new Random();

	/** The image at the path, or null when it cannot be read. */
	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** A number from min to max, both included. */
	public static int random(int min, int max) {
		// Masking the sign bit keeps the value non-negative before the modulo, and max must be at
		// least min. For example, random(1, 100) takes a value from 0 to 99 and adds 1.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	public static byte[] readBytes(DataInputStream in) throws IOException {
		// The length is a signed short, so rows hold at most 32767 values, and a negative length
		// throws. readFully throws EOFException if the stream ends early.
		byte[] row = new byte[in.readShort()];
		in.readFully(row);
		return row;
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		short[] row = new short[in.readShort()];
		for (int i = 0; i < row.length; i++) {
			row[i] = in.readShort();
		}
		return row;
	}

	public static boolean[] readFlags(DataInputStream in) throws IOException {
		byte[] row = readBytes(in);
		boolean[] flags = new boolean[row.length];
		for (int i = 0; i < row.length; i++) {
			// Any non-zero byte counts as true, and writeFlags writes only 1 or 0.
			flags[i] = row[i] != 0;
		}
		return flags;
	}

	public static String[] readStrings(DataInputStream in) throws IOException {
		String[] rows = new String[in.readShort()];
		for (int i = 0; i < rows.length; i++) {
			// readUTF reads its own two-byte length, so strings need no extra prefix.
			rows[i] = in.readUTF();
		}
		return rows;
	}

	public static short[][] readShortTable(DataInputStream in) throws IOException {
		short[][] rows = new short[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = readShorts(in);
		}
		return rows;
	}

	public static short[][][] readShortCube(DataInputStream in) throws IOException {
		short[][][] tables = new short[in.readShort()][][];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = readShortTable(in);
		}
		return tables;
	}

	public static byte[][] readByteTable(DataInputStream in) throws IOException {
		byte[][] rows = new byte[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = readBytes(in);
		}
		return rows;
	}

	public static byte[][][] readByteCube(DataInputStream in) throws IOException {
		byte[][][] tables = new byte[in.readShort()][][];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = readByteTable(in);
		}
		return tables;
	}

	public static void writeBytes(DataOutputStream out, byte[] row) throws IOException {
		out.writeShort(row.length);
		out.write(row);
	}

	public static void writeFlags(DataOutputStream out, boolean[] flags) throws IOException {
		byte[] row = new byte[flags.length];
		for (int i = 0; i < flags.length; i++) {
			row[i] = (byte) (flags[i] ? 1 : 0);
		}
		writeBytes(out, row);
	}

	public static void writeShortTable(DataOutputStream out, short[][] rows) throws IOException {
		out.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++) {
			// Each row's length is written before its values, in the form that readShorts expects.
			out.writeShort(rows[i].length);
			for (int j = 0; j < rows[i].length; j++) {
				out.writeShort(rows[i][j]);
			}
		}
	}

	public static void writeShortCube(DataOutputStream out, short[][][] tables) throws IOException {
		out.writeShort(tables.length);
		for (int i = 0; i < tables.length; i++) {
			writeShortTable(out, tables[i]);
		}
	}
}
