package com.tallarix.oauth.rice.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that render text as QR code images; not instantiable.
 */
public class QRGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(QRGenerator.class);

	private static final String DEFAULT_FORMAT = "png";

	private QRGenerator() {
		// On purpose
	}

	/**
	 * Gets a QR Code image for a URL.
	 * 
	 * @param url    to generate QR Code for.
	 * @param height of the QR Code.
	 * @param width  of the QR Code.
	 * @return QR Code image if it was generated; null if not.
	 */
	public static BufferedImage getQRCodeImage(URL url, int width, int height) {

		try {
			// A null URL yields null without logging.
			if (url != null) {
				QRCodeWriter qrCodeWriter = new QRCodeWriter();
				BitMatrix bitMatrix = qrCodeWriter.encode(url.toExternalForm(), BarcodeFormat.QR_CODE, width, height);
				return MatrixToImageWriter.toBufferedImage(bitMatrix);
			} else {
				return null;
			}
		} catch (WriterException e) {
			LOGGER.error("Failed to generate QR code.", e);
			return null;
		}
	}

	/**
	 * Gets a QR Code image for a URL as an SWT Image. Uses the method
	 * getQRCodeImage(Display display, String text, int width, int height) to
	 * generate the QR Code.
	 * 
	 * @param url to generate QR Code for.
	 * @return QR Code image SWT image if it was generated; null if not.
	 */
	public static Image getQRCodeImage(Display display, URL url, int width, int height) {

		if (url != null) {
			return getQRCodeImage(display, url.toExternalForm(), width, height);
		} else {
			// Unlike the BufferedImage overload, a null URL is logged here.
			LOGGER.error("Failed to generate QR code.");
			return null;
		}
	}

	/**
	 * Gets a QR Code image for a String as an Image, using an SWT Display for the
	 * Image.
	 * 
	 * @param text   to generate QR Code for.
	 * @param height of the QR Code.
	 * @param width  of the QR Code.
	 * @return QR Code image if it was generated; null if not.
	 */
	public static Image getQRCodeImage(Display display, String text, int width, int height) {

		try {
			if (text != null) {
				QRCodeWriter qrCodeWriter = new QRCodeWriter();
				BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);
				// SWT cannot take a BufferedImage, so the matrix is written as PNG in memory and
				// read back as SWT ImageData.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				MatrixToImageWriter.writeToStream(bitMatrix, DEFAULT_FORMAT, outputStream);
				InputStream input = new ByteArrayInputStream(outputStream.toByteArray());
				// The Image holds native resources; the caller owns it and must dispose it.
				return new Image(display, new ImageData(input));
			}
		} catch (WriterException | IOException e) {
			LOGGER.error("Failed to generate QR code.", e);
		}

		// Reached for null text or any encoding or I/O failure.
		return null;
	}
}
