package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * The kiosk part of the stand-in server, answering below /kiosk/ beside EpgServer. Each folder
 * stubs/server/data/kiosk/&lt;id&gt; is an issue: issue.properties (name, description, issueYear,
 * issueNumber, changed in epoch seconds) and its document, in the engine's format (index.json,
 * data/&lt;page&gt;.json) or a legacy magazine.plist. At start every issue is zipped, its preview too
 * when it has a preview.json (the preview's index.json), with the images and the PDF that the
 * document names drawn into the zip; the catalogue lists the issues in the order of their ids.
 * A download's Range "bytes=N-" is answered with 206 and the rest from N.
 */
public final class KioskServer {

	/** A file that a document names: "/img/p1.png" in JSON, "&lt;string&gt;pages/page1.png&lt;/string&gt;" in a plist. */
	private static final Pattern REFERENCE = Pattern.compile("(?:\"/|<string>)([^\"<]+\\.(?:png|pdf))(?:\"|</string>)");

	private final Map<String, byte[]> aFiles = new HashMap<>();
	private final String aCatalog;

	public KioskServer(final Path pDirectory) throws IOException {
		final List<String> issues = new ArrayList<>();
		final List<Path> folders = new ArrayList<>();
		try (Stream<Path> list = Files.list(pDirectory)) {
			list.filter(Files::isDirectory).sorted().forEach(folders::add);
		}
		for (final Path folder : folders) {
			final String id = folder.getFileName().toString();
			final Properties issue = new Properties();
			try (InputStream in = Files.newInputStream(folder.resolve("issue.properties"))) {
				issue.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
			final Map<String, byte[]> document = document(folder, issue.getProperty("name"));
			final byte[] preview = document.remove("preview.json");
			aFiles.put("issues/" + id + ".zip", zip(document));
			if (preview != null) {
				document.put("index.json", preview);
				aFiles.put("issues/" + id + "_preview.zip", zip(document));
			}
			aFiles.put("covers/" + id + ".png", png(id, 300, 400));
			issues.add("{\"id\":" + id + ",\"name\":" + EpgServer.str(issue.getProperty("name"))
					+ ",\"description\":" + EpgServer.str(issue.getProperty("description"))
					+ ",\"issueYear\":" + issue.getProperty("issueYear") + ",\"issueNumber\":" + issue.getProperty("issueNumber")
					+ ",\"changed\":" + issue.getProperty("changed") + ",\"size\":" + aFiles.get("issues/" + id + ".zip").length
					+ ",\"imageUrl\":\"covers/" + id + ".png\",\"downloadUrl\":\"issues/" + id + ".zip\""
					+ (preview != null ? ",\"downloadPreviewUrl\":\"issues/" + id + "_preview.zip\"" : "") + "}");
		}
		aCatalog = "{\"magazines\":[" + String.join(",", issues) + "]}";
	}

	/** The files of an issue folder by their path in it, with the images and PDF it names drawn. */
	public static Map<String, byte[]> document(final Path pFolder, final String pName) throws IOException {
		final Map<String, byte[]> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(pFolder)) {
			for (final Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				files.put(pFolder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
			}
		}
		files.remove("issue.properties");
		for (final byte[] content : new ArrayList<>(files.values())) {
			final Matcher m = REFERENCE.matcher(new String(content, StandardCharsets.UTF_8));
			while (m.find()) {
				final String path = m.group(1);
				if (files.containsKey(path)) continue;
				files.put(path, path.endsWith(".pdf") ? pdf(pName) : path.startsWith("thumbs/") ? png(path, 96, 128) : png(path, 768, 1024));
			}
		}
		return files;
	}

	private static byte[] zip(final Map<String, byte[]> pFiles) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (final Map.Entry<String, byte[]> file : pFiles.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** A solid image in a colour of its name. */
	private static byte[] png(final String pName, final int pWidth, final int pHeight) throws IOException {
		final BufferedImage image = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((pName.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
		g.fillRect(0, 0, pWidth, pHeight);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A two-page PDF: a dark first page, and a second that shows the issue's name. */
	private static byte[] pdf(final String pName) throws IOException {
		try (PDDocument document = new PDDocument()) {
			final PDPage cover = new PDPage(new PDRectangle(768, 1024));
			document.addPage(cover);
			try (PDPageContentStream content = new PDPageContentStream(document, cover)) {
				content.addRect(0, 0, 768, 1024);
				content.fill();
			}
			final PDPage page = new PDPage(new PDRectangle(768, 1024));
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 40);
				content.newLineAtOffset(60, 900);
				content.showText(pName);
				content.endText();
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	public void handle(final HttpExchange pExchange) throws IOException {
		final String path = pExchange.getRequestURI().getPath().substring("/kiosk/".length());
		if (path.equals("catalog.json")) {
			EpgServer.send(pExchange, 200, "application/json", aCatalog);
			return;
		}
		final byte[] file = aFiles.get(path);
		if (file == null) {
			EpgServer.send(pExchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		final String type = path.endsWith(".png") ? "image/png" : "application/zip";
		final Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(pExchange.getRequestHeaders().getFirst("Range")));
		if (!range.matches()) {
			EpgServer.send(pExchange, 200, type, file);
			return;
		}
		final int from = Integer.parseInt(range.group(1));
		if (from >= file.length) {
			pExchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
			EpgServer.send(pExchange, 416, "text/plain", "range not satisfiable".getBytes(StandardCharsets.UTF_8));
			return;
		}
		pExchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
		EpgServer.send(pExchange, 206, type, java.util.Arrays.copyOfRange(file, from, file.length));
	}
}
