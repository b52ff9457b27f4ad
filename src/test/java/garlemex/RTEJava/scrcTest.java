/*
 * Checks that scrc gives the same value when it reads a file as when it is given the same bytes
 * through update, and that flipping one bit changes the value.
 */
package garlemex.RTEJava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class scrcTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileAndBytesGiveTheSameCRC() throws IOException
	{
		byte data[] = new byte[600];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		File f = tmp.newFile("data.bin");
		Files.write(f.toPath(), data);

		scrc crc = new scrc();
		int fromFile = crc.getValue(f);
		// reset clears the running value before the bytes are fed in directly.
		crc.reset();
		crc.update(data, 0, data.length);
		assertEquals(fromFile, (int)crc.getValue());
		// The value read from the file must not change after update has been called.
		assertEquals(fromFile, crc.getValue(f));

		data[300] ^= 1;
		crc.reset();
		crc.update(data, 0, data.length);
		assertNotEquals(fromFile, (int)crc.getValue());
	}
}
