/*
 * Checks the exact byte layout that Encoder writes to an .rte file and that it refuses bad input,
 * with each test writing its files into a fresh temporary folder through write. The first test
 * encodes a nine-byte source that includes a NUL byte, bytes above 0x7F and a line break, using a
 * four-byte key that ends in CR LF. The remaining tests expect EmptFileException for an empty
 * source and BadNameException for names too long for the header.
 */
package garlemex.RTEJava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncoderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, byte data[]) throws IOException
	{
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void encodeWritesHeaderAndXoredSource() throws IOException
	{
		byte source[] = { 'd', 'a', 't', 'a', (byte)0x80, (byte)0xFF, 0, '\n', 'z' };
		byte key[] = { 'k', (byte)0x9C, '\r', '\n' };
		File src = write("plain.bin", source);
		File rte = new File(tmp.getRoot(), "plain.rte");
		new Encoder().encode(src, write("secret.key", key), rte);

		byte out[] = Files.readAllBytes(rte.toPath());
		// The output is a 512-byte header plus one encoded byte per source byte, so nine source
		// bytes give 521.
		assertEquals(512 + source.length, out.length);
		assertArrayEquals("RTENC!\u001A".getBytes("ASCII"), Arrays.copyOf(out, 7));
		// Offset 7 holds the source file's scrc value, and offset 11 holds the source length.
		assertEquals(new scrc().getValue(src), RTECore.getInt(out, 7));
		assertEquals(source.length, RTECore.getInt(out, 11));
		// The key name starts at 256 and the source name at 384, each ending in a NUL.
		assertArrayEquals("secret.key\0".getBytes("ASCII"), Arrays.copyOfRange(out, 256, 267));
		assertArrayEquals("plain.bin\0".getBytes("ASCII"), Arrays.copyOfRange(out, 384, 394));
		// The key bytes repeat, CR LF included, so out[517] = 0xFF ^ 0x9C = 0x63.
		for (int i = 0; i < source.length; i++)
			assertEquals((byte)(source[i] ^ key[i % key.length]), out[512 + i]);
	}

	@Test(expected = RTECore.EmptFileException.class)
	public void emptySourceIsRefused() throws IOException
	{
		new Encoder().encode(write("empty.txt", new byte[0]),
			write("secret.key", new byte[] { 'k' }), new File(tmp.getRoot(), "empty.rte"));
	}

	@Test
	public void namesTooLongForTheHeaderAreRefused() throws IOException
	{
		// 124 fill characters plus ".txt" give a 128-character name.
		char fill[] = new char[124];
		Arrays.fill(fill, 'n');
		String longName = new String(fill) + ".txt";
		File src = write("plain.txt", new byte[] { 'd' });
		File key = write("secret.key", new byte[] { 'k' });
		File rte = new File(tmp.getRoot(), "long.rte");
		// The long name is tried first as the source and then as the key.
		File files[][] = { { write(longName, new byte[] { 'd' }), key },
			{ src, write(longName, new byte[] { 'k' }) } };
		for (File pair[] : files)
		{
			try
			{
				new Encoder().encode(pair[0], pair[1], rte);
				fail("a 128-character name was left out of the header");
			} catch (RTECore.BadNameException e)
			{
				// A refused name must leave no .rte file behind.
				assertFalse(rte.exists());
			}
		}
	}
}
