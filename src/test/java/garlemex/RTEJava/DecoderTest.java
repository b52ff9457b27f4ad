package garlemex.RTEJava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecoderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte source[] = "first line\nsecond \u00e9 line\nthird line, longer than the key\n"
		.getBytes(java.nio.charset.StandardCharsets.UTF_8);

	private File write(String name, byte data[]) throws IOException
	{
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private File encode(File key) throws IOException
	{
		File rte = new File(tmp.getRoot(), "notes.rte");
		new Encoder().encode(write("notes.txt", source), key, rte);
		return rte;
	}

	@Test
	public void decodeRestoresSourceUnderItsName() throws IOException
	{
		File key = write("notes.key", "k3y\u0001".getBytes("ASCII"));
		File rte = encode(key);
		File restored = new Decoder().decode(rte, key, tmp.newFolder("out"));
		assertEquals(new File(tmp.getRoot(), "out/notes.txt"), restored);
		assertArrayEquals(source, Files.readAllBytes(restored.toPath()));
	}

	@Test
	public void keyWithConvertedLineBreaksIsRepaired() throws IOException
	{
		String cases[][] = { { "ab\r\ncd\r\n", "ab\ncd\n" }, { "ab\ncd\n", "ab\rcd\r" } };
		for (String c[] : cases)
		{
			File key = write("notes.key", c[0].getBytes("ASCII"));
			File rte = encode(key);
			write("notes.key", c[1].getBytes("ASCII"));
			File restored = new Decoder().decode(rte, key, tmp.newFolder());
			assertArrayEquals(source, Files.readAllBytes(restored.toPath()));
		}
	}

	/** Whether this process holds <code>f</code> open; Linux only, else false. */
	private boolean isOpen(File f) throws IOException
	{
		File fds[] = new File("/proc/self/fd").listFiles();
		if (fds != null)
			for (File fd : fds)
				if (fd.getCanonicalFile().equals(f.getCanonicalFile()))
					return true;
		return false;
	}

	private void assertRefused(Class<?> expected, File rte, File key) throws IOException
	{
		try
		{
			new Decoder().decode(rte, key, tmp.newFolder());
			fail("expected " + expected.getSimpleName());
		} catch (RuntimeException e)
		{
			assertEquals(expected, e.getClass());
		}
		assertFalse(rte.getName() + " is left open", isOpen(rte));
	}

	@Test
	public void failedChecksThrowRTECoreExceptions() throws IOException
	{
		File key = write("notes.key", "key\n".getBytes("ASCII"));
		File rte = encode(key);
		byte good[] = Files.readAllBytes(rte.toPath());

		assertRefused(RTECore.BadCRCException.class, rte,
			write("notes.key", "kez\n".getBytes("ASCII")));
		write("notes.key", "key\n".getBytes("ASCII"));
		assertRefused(RTECore.BadNameException.class, rte,
			write("other.key", "key\n".getBytes("ASCII")));

		byte bad[] = good.clone();
		bad[520] ^= 1;
		assertRefused(RTECore.BadCRCException.class, write("notes.rte", bad), key);
		bad = good.clone();
		bad[0] = 'X';
		assertRefused(RTECore.BadRTEException.class, write("notes.rte", bad), key);
		bad = good.clone();
		bad[25] = 2;
		assertRefused(RTECore.BadVersException.class, write("notes.rte", bad), key);
	}
}
