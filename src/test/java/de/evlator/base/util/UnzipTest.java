/*
 * Builds small zip archives in a temporary folder and runs Unzip.unzip on them. The first test
 * checks that files and directory entries land under the target with their content intact and that
 * the task's unzip progress reaches 100. The second checks that an entry climbing out of the
 * target with .. makes unzip return false and writes nothing outside. The zip helper takes name
 * and content pairs; a null content gives an entry with no data, used for the directory entry.
 */
package de.evlator.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evlator.base.net.download.StringDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File zip(String... namesAndContents) throws IOException {
		final File file = folder.newFile();
		final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		try {
			// Steps through the arguments in pairs, so callers always pass an even count: a name
			// followed by its content.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				if (namesAndContents[i + 1] != null) {
					out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				}
				out.closeEntry();
			}
		}
		finally {
			out.close();
		}
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void unzipExtractsEveryEntryAndReportsProgress() throws IOException {
		final File archive = zip("magazine.plist", "<plist/>", "pages/", null, "pages/1/page.xml", "<page/>");
		final File dir = folder.newFolder();
		final StringDownloadTask task = new StringDownloadTask("http://127.0.0.1/magazine.zip");

		assertTrue(Unzip.unzip(archive, dir, task));

		assertEquals("<plist/>", read(new File(dir, "magazine.plist")));
		assertTrue(new File(dir, "pages").isDirectory());
		assertEquals("<page/>", read(new File(dir, "pages/1/page.xml")));
		assertEquals(100, task.getUnZipProgressPercent());
	}

	@Test
	public void unzipRefusesEntriesOutsideTheDirectory() throws IOException {
		// The target is only a path and is not created here; a .. entry would resolve into its
		// parent, which is where the check for the escaped file looks.
		final File dir = new File(folder.newFolder(), "target");

		assertFalse(Unzip.unzip(zip("../escaped.txt", "x"), dir, null));
		assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
	}

}
