package garlemex.RTEJava;

import java.io.File;
import java.io.IOException;

/**
*<p><code>Decoder</code> performs .rte file decoding, key file verification
* and source file CRC verification through an <code>RTECore</code>, and throws
* one of <code>RTECore</code>'s exceptions if any of these checks fails.
*/

public final class Decoder {

	/**
	* The method <code>decode</code> checks the .rte file's header and the key
	* file, then restores the source file into <code>directory</code> under the
	* name stored in the header.
	* @param rteFile the .rte file to decode.
	* @param keyFile the key file, whose line breaks may have been converted
	* since encoding.
	* @param directory the folder that receives the restored source file.
	* @return the restored source file.
	* @throws IOException if an I/O Error occurs.
	*/
	public File decode(File rteFile, File keyFile, File directory)
		throws IOException
	{
		RTECore core = new RTECore();
		// false selects decoding; the Encoder sets true.
		core.mode = false;
		core.rteFile = rteFile;
		// The header is read before the key, because the key's name and CRC are checked against
		// values stored in it.
		core.getRTEFileInfo();
		core.keyFile = keyFile;
		core.getKeyFileInfo();
		core.sourceName = core.expSrcName;
		// The output name comes from the header, not from rteFile's name, so an existing file of
		// that name in directory is the target.
		core.sourceFile = new File(directory, core.expSrcName);
		core.decode();
		return core.sourceFile;
	}
}
