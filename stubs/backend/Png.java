// Part of the backend replacement that stands in for the chain's server: placeholder pictures.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Solid-colour PNG pictures, the colour picked from the picture's name, and QR codes. */
final class Png {

	private static final int[] COLOURS = { 0xC0392B, 0xD35400, 0xF39C12, 0x27AE60, 0x16A085, 0x2980B9, 0x8E44AD,
			0x2C3E50, 0x7F8C8D, 0xA04000 };

	static final int WIDTH = 294;
	static final int HEIGHT = 200;
	static final int QR_SIZE = 256;

	private Png() {
	}

	static byte[] solid(String name) {
		int rgb = COLOURS[Math.abs(name.hashCode() % COLOURS.length)];
		return picture(WIDTH, HEIGHT, (x, y) -> rgb);
	}

	/** The text as a black-on-white QR code. */
	static byte[] qr(String text) {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			return picture(m.getWidth(), m.getHeight(), (x, y) -> m.get(x, y) ? 0x000000 : 0xFFFFFF);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** An RGB picture of the given size, the colour of each pixel from rgb(x, y). */
	private static byte[] picture(int width, int height, IntBinaryOperator rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				byte[] row = new byte[1 + width * 3];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int c = rgb.applyAsInt(x, y);
						row[1 + x * 3] = (byte) (c >> 16);
						row[2 + x * 3] = (byte) (c >> 8);
						row[3 + x * 3] = (byte) c;
					}
					z.write(row);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(ihdr);
			h.writeInt(width);
			h.writeInt(height);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
