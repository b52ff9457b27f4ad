package garlemex.RTEJava;

import java.io.File;
import java.io.IOException;

/**
*<p><code>Encoder</code> performs source and key file CRC calculations, source
* file encoding and .rte file creation through an <code>RTECore</code>.
* A failed check throws one of <code>RTECore</code>'s exceptions.
*/

public final class Encoder {

	/**
	* The method <code>encode</code> XORs <code>sourceFile</code> with the
	* repeating <code>keyFile</code> and writes the .rte header followed by the
	* result to <code>rteFile</code>.
	* @param sourceFile the file to be encoded.
	* @param keyFile the key file.
	* @param rteFile the .rte file to create.
	* @throws IOException if an I/O Error occurs.
	*/
	public void encode(File sourceFile, File keyFile, File rteFile)
		throws IOException
	{
		RTECore core = new RTECore();
		// true selects encoding; the Decoder sets false.
		core.mode = true;
		core.sourceFile = sourceFile;
		core.keyFile = keyFile;
		core.rteFile = rteFile;
		// Both files are checked before encode(), so a name too long for the header throws before
		// rteFile is created.
		core.getSourceFileInfo();
		core.getKeyFileInfo();
		core.encode();
	}
}
