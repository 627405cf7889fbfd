package backend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the media the backend's file hosts and Google's static map serve: audio spots,
 * images, project PDFs, the update APK and the map picture. Each file is made from the data item
 * it belongs to (its name, duration, version), so nothing is shipped as a binary.
 */
final class Media {

    private Media() {
    }

    /** A mono 8 kHz 8-bit WAV with a tone of the given length. */
    static byte[] wav(double seconds, int hz) {
        int rate = 8000;
        int samples = (int) Math.max(1, Math.round(seconds * rate));
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le32(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(out, 16);
        le16(out, 1);
        le16(out, 1);
        le32(out, rate);
        le32(out, rate);
        le16(out, 1);
        le16(out, 8);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le32(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.toByteArray();
    }

    /** A PNG of the given size, filled with a colour taken from the label, with the label drawn on it. */
    static byte[] png(int width, int height, String label) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (label.hashCode() & 0xbfbfbf)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString(label, 4, Math.min(height - 4, 16));
        g.dispose();
        return encode(image);
    }

    /**
     * The static map Google would draw for center=lat,lon, size=WxH and scale=n: a picture of
     * size W*n x H*n whose grid follows the centre's coordinates, with a red marker in the middle.
     */
    static byte[] staticMap(double lat, double lon, int width, int height, int scale) {
        int w = width * scale;
        int h = height * scale;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xe8e4d8));
        g.fillRect(0, 0, w, h);
        // streets every 1/1000 degree, placed by the centre's fractional degrees
        int step = Math.max(8, 40 * scale);
        int offX = (int) Math.round(((lon * 1000) % 1) * step);
        int offY = (int) Math.round(((lat * 1000) % 1) * step);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(4f * scale));
        for (int x = -offX; x < w; x += step) g.drawLine(x, 0, x, h);
        for (int y = offY; y < h; y += step) g.drawLine(0, y, w, y);
        g.setColor(Color.RED);
        int r = 8 * scale;
        g.fillOval(w / 2 - r, h / 2 - 2 * r, 2 * r, 2 * r);
        g.fillPolygon(new int[]{w / 2 - r / 2, w / 2 + r / 2, w / 2}, new int[]{h / 2 - r, h / 2 - r, h / 2}, 3);
        g.setColor(Color.DARK_GRAY);
        g.drawString(String.format(java.util.Locale.ROOT, "%.6f,%.6f", lat, lon), 6 * scale, h - 6 * scale);
        g.dispose();
        return encode(image);
    }

    /** A one-page PDF listing the given lines; the first line is also the document title. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 790 Td 18 TL\n");
        for (String line : lines) {
            text.append('(').append(pdfText(line)).append(") Tj T*\n");
        }
        text.append("ET");
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        objects.add("<< /Title <FEFF" + utf16Hex(lines.isEmpty() ? "" : lines.get(0)) + "> /Producer (backend stub) >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The update package: a zip holding the version it was made for. */
    static byte[] apk(String version) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] encode(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Helvetica shows Latin-1 only; other characters print as '?', the title keeps them. */
    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
            else b.append(c >= 32 && c < 127 ? c : '?');
        }
        return b.toString();
    }

    private static String utf16Hex(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(String.format("%04X", (int) c));
        return b.toString();
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xffff);
        le16(out, v >>> 16);
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }
}
