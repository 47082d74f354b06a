/*
 * Stand-in for the fingerprint reader's SDK, a native library over a USB device, which can't be
 * had here. The finger lying on the 260 x 300 sensor is the image file that the system property
 * finger.image names; templates and matching hand on to SourceAFIS. Each method returns 0 on
 * success.
 */
package SecuGen.FDxSDKPro.jni;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class JSGFPLib {

	/** A file that can't be read, a template that does not fit its buffer, or no template. */
	private static final long ERROR_FAILED = 1L;
	/** No reader: finger.image is unset. */
	private static final long ERROR_DEVICE_NOT_FOUND = 2L;
	/** No finger on the sensor: the file that finger.image names does not exist before the timeout. */
	private static final long ERROR_TIME_OUT = 54L;
	private static final int WIDTH = 260;
	private static final int HEIGHT = 300;
	private static final short ISO_19794_2_2005 = 0x0300;

	private short templateFormat = 0;

	public long Init(long deviceName) {
		return 0L;
	}

	public long OpenDevice(long port) {
		return System.getProperty("finger.image") == null ? ERROR_DEVICE_NOT_FOUND : 0L;
	}

	public long GetDeviceInfo(SGDeviceInfoParam info) {
		info.imageWidth = WIDTH;
		info.imageHeight = HEIGHT;
		return 0L;
	}

	/**
	 * The quality argument is ignored here, unlike the SDK's GetImageEx, which keeps capturing
	 * until the image reaches that quality.
	 */
	public long GetImageEx(byte[] buffer, long timeout, long dispWnd, long quality) {
		java.io.File file = new java.io.File(System.getProperty("finger.image"));
		// Waits up to timeout milliseconds for a finger to be laid on the sensor.
		for (long waited = 0; !file.exists(); waited += 50) {
			if (waited >= timeout) {
				return ERROR_TIME_OUT;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return ERROR_TIME_OUT;
			}
		}
		java.awt.image.BufferedImage finger;
		try {
			finger = javax.imageio.ImageIO.read(file);
		} catch (java.io.IOException e) {
			return ERROR_FAILED;
		}
		if (finger == null) {
			return ERROR_FAILED;
		}
		java.awt.image.BufferedImage gray = new java.awt.image.BufferedImage(WIDTH, HEIGHT, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
		java.awt.Graphics2D graphics = gray.createGraphics();
		graphics.drawImage(finger, 0, 0, WIDTH, HEIGHT, null);
		graphics.dispose();
		byte[] pixels = ((java.awt.image.DataBufferByte) gray.getRaster().getDataBuffer()).getData();
		System.arraycopy(pixels, 0, buffer, 0, pixels.length);
		return 0L;
	}

	/** quality[0] is the pixels' standard deviation scaled from 0 to 128 onto 0 to 100. */
	public long GetImageQuality(long width, long height, byte[] image, int[] quality) {
		int count = (int) (width * height);
		double sum = 0;
		double sumOfSquares = 0;
		for (int i = 0; i < count; i++) {
			int pixel = image[i] & 0xff;
			sum += pixel;
			sumOfSquares += pixel * pixel;
		}
		double mean = sum / count;
		quality[0] = (int) (Math.sqrt(sumOfSquares / count - mean * mean) * 100 / 128);
		return 0L;
	}

	/** 0x0300 is ISO/IEC 19794-2:2005; any other format is ANSI INCITS 378-2004, the default. */
	public long SetTemplateFormat(short format) {
		templateFormat = format;
		return 0L;
	}

	/** Writes the template at the start of the buffer and zeroes the rest. */
	public long CreateTemplate(SGFingerInfo info, byte[] image, byte[] template) {
		TemplateFormat format = templateFormat == ISO_19794_2_2005 ? TemplateFormat.ISO_19794_2_2005 : TemplateFormat.ANSI_378_2004;
		byte[] exported = FingerprintCompatibility.exportTemplates(format, new FingerprintTemplate(new FingerprintImage(WIDTH, HEIGHT, image)));
		if (exported.length > template.length) {
			return ERROR_FAILED;
		}
		java.util.Arrays.fill(template, (byte) 0);
		System.arraycopy(exported, 0, template, 0, exported.length);
		return 0L;
	}

	/** Matched at a score of 8 per security level: 40, a false match rate of 0.01%, at level 5. */
	public long MatchTemplate(byte[] template1, byte[] template2, long securityLevel, boolean[] matched) {
		matched[0] = false;
		try {
			FingerprintTemplate first = FingerprintCompatibility.importTemplate(template1);
			FingerprintTemplate second = FingerprintCompatibility.importTemplate(template2);
			matched[0] = new FingerprintMatcher(first).match(second) >= 8 * securityLevel;
		} catch (RuntimeException e) {
			return ERROR_FAILED;
		}
		return 0L;
	}

	public long CloseDevice() {
		return 0L;
	}

	public long Close() {
		return 0L;
	}
}
