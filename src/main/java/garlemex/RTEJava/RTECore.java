package garlemex.RTEJava;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
*<p><code>RTECore</code> provides RTE file creation and decoding functions.
* It is not intended to be used
* directly, but indirectly via the {@link garlemex.RTEJava.Decoder
* Decoder} and {@link garlemex.RTEJava.Encoder Encoder}
* objects.
* <p><code>Decoder</code> performs RTE file decoding, key file verification
* and source file CRC verification and will throw an exception if any of these
* checkings fail.
* <p><code>Encoder</code> performs source and key file CRC calculations, source
* file encoding and RTE file creation.
*
*/

public final class RTECore {

	/**
	* Throws when an empty file is opened.
	*/
	public static final class EmptFileException extends RuntimeException {
		private RTECore RTEOwner;
		public EmptFileException(RTECore parent) { super();
			RTEOwner = parent; }
		public EmptFileException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}


	/**
	* Throws when a file is too large.
	* It indicates the file exceeds 2 GByte in size.
	*/
	public static final class BigFileException extends RuntimeException {
		private RTECore RTEOwner;
		public BigFileException(RTECore parent) { super();
			RTEOwner = parent; }
		public BigFileException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}

	/**
	* Throws when the length of the file does not match that expected from
	* the data in the .rte file header.
	*/
	public static final class BadLengException extends RuntimeException {
		private RTECore RTEOwner;
		public BadLengException(RTECore parent) { super();
			RTEOwner = parent; }
		public BadLengException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}

	/**
	* Throws when the computed CRC for the file does not match the value
	* read from the .rte file header.
	*/
	public static final class BadCRCException extends RuntimeException {
		private RTECore RTEOwner;
		public BadCRCException(RTECore parent) { super();
			RTEOwner = parent; }
		public BadCRCException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}

	/**
	* Throws when file name in .rte file's header does not match the specified
	* name, or when a name is too long (128 or more characters) for the header.
	*/
	public static final class BadNameException extends RuntimeException {
		private RTECore RTEOwner;
		public BadNameException(RTECore parent) { super();
			RTEOwner = parent; }
		public BadNameException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}

	/**
	* Throws when the .rte file is invalid - it is too small or does not have an appropriate
	* signature in the first seven bytes of its header.
	*/
	public static final class BadRTEException extends RuntimeException {
		private RTECore RTEOwner;
		public BadRTEException(RTECore parent) { super();
			RTEOwner = parent; }
		public BadRTEException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}

	/**
	* Throws when an invalid version id is read from an .rte file header.
	*/
	public static final class BadVersException extends RuntimeException {
		private RTECore RTEOwner;
		public BadVersException(RTECore parent) { super();
			RTEOwner = parent; }
		public BadVersException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}

	/**
	* Throws when the temporary file which is created before
	* .rte file creation cannot be written.
	*/
	public static final class BadWriteException extends RuntimeException {
		private RTECore RTEOwner;
		public BadWriteException(RTECore parent) { super();
			RTEOwner = parent; }
		public BadWriteException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}


	/**
	* Throws when the .rte file or its directory cannot be written.
	*/
	public static final class BadPathException extends RuntimeException {
		private RTECore RTEOwner;
		public BadPathException(RTECore parent) { super();
			RTEOwner = parent; }
		public BadPathException(RTECore parent, String message) {
			super(message); RTEOwner = parent; }
	}

	/**
	* The constant <code>RTE_FILE_SIGNATURE</code> gives the .rte file identifier - 
	* <pre>RTENC!</pre> followed by the byte <code>0x1A</code>.
	*/
	private static final byte RTE_FILE_SIGNATURE[] = { 'R', 'T', 'E',
													 'N', 'C', '!', 0x1A };
	/**
	* The constant <code>CHECK_RTE_VERSION</code> determines how .rte files with
	* version strings that do not match are handled - set to true, they always
	* generate an exception. 
	*/
	private static final boolean CHECK_RTE_VERSION = true;

	/**
	* The constant <code>RTE_VERSION</code> is used to disallow files of different RTE
	* version from being decoded with this class.
	*/
	private static final int RTE_VERSION =  0x10000;                
	private static final String COPYRIGHT =
		"Copyright 2003-2006 Jane Q. Example. All rights reserved.";

	/**
	* The constant <code>DEBUGGING_CODE</code> can be utilized by the developer, if needed.
	*/
	private static final boolean DEBUGGING_CODE = false;

	/**
	* The constant <code>MAX_FILE_SIZE</code> ensures a file's size is under 2 GBytes.
	*/
	private static final long MAX_FILE_SIZE = Integer.MAX_VALUE;
	/**
	* <code>checksum</code> will be re-used to compute CRC values, saving on temp
	* variables.
	*/
	scrc checksum;

	/**
	* <code>rteHeader</code> is the byte array holding the 512-byte .rte file header.
	*/
	byte rteHeader[];

	/**
	* <code>keyReader</code> is a class defined below which will process the key file
	* when decoding, compensating for changed line break encodings.
	*/
	keyFileClass keyReader;


	/**
	* <code>REPLACE_CR_BY_LF</code> converts every
	* occurrence of a sole <code>0x0D</code> byte to <code>0x0A</code>
	*/
	static final int REPLACE_CR_BY_LF = -1;
    /**
    * <code>NO_REPLACEMENTS</code> leaves the file untouched.
    */
	static final int NO_REPLACEMENTS = 0;
	/**
	* <code>REPLACE_LF_BY_CR</code> converts every
	* occurrence of a sole <code>0x0A</code> byte to <code>0x0D</code>
	*/
	static final int REPLACE_LF_BY_CR = 1;
	/**
	* <code>REPLACE_CR_BY_CRLF</code> converts every
	* occurrence of a sole <code>0x0D</code> byte to <code>0x0D0A</code>
	*/
	static final int REPLACE_CR_BY_CRLF = 2;
	/**
	* <code>REPLACE_LF_BY_CRLF</code> converts every
	* occurrence of a sole <code>0x0A</code> byte to <code>0x0D0A</code>
	*/
	static final int REPLACE_LF_BY_CRLF = 3;
	/**
	* <code>REPLACE_CRLF_BY_CR</code> converts every
	* discrete occurrence of a <code>0x0D0A</code> set of bytes to <code>0x0D</code>
	*/
	static final int REPLACE_CRLF_BY_CR = 4;
	/**
	* <code>REPLACE_CRLF_BY_LF</code> converts every
	* discrete occurrence of a <code>0x0D0A</code> set of bytes to <code>0x0A</code>
	*/
	static final int REPLACE_CRLF_BY_LF = 5;
	/**
	* <code>REPLACE_CRLF_BY_CRCR</code> converts every
	* discrete occurrence of a <code>0x0D0A</code> set of bytes to <code>0x0D0D</code>
	*/
	static final int REPLACE_CRLF_BY_CRCR = 6;
	/**
	* <code>REPLACE_CRCR_BY_CRLF</code> converts every
	* discrete occurrence of a <code>0x0D0D</code> set of bytes to <code>0x0D0A</code>
	*/
	static final int REPLACE_CRCR_BY_CRLF = 7;
	/**
	* <code>REPLACE_CRLF_BY_LFLF</code> converts every
	* discrete occurrence of a <code>0x0D0A</code> set of bytes to <code>0x0A0A</code>
	*/
	static final int REPLACE_CRLF_BY_LFLF = 8;
	/**
	* <code>REPLACE_LFLF_BY_CRLF</code> converts every
	* discrete occurrence of a <code>0x0A0A</code> set of bytes to <code>0x0D0A</code>
	*/
	static final int REPLACE_LFLF_BY_CRLF = 9;


    /**
    * <code>mode</code> is true for encoding, false for decoding.
    */
    boolean mode;

    /**
    * <code>rteFile</code> is the Java representation of the .rte file.
    */
    File rteFile;

    /**
    * <code>sourceFile</code> is the input file to be encoded.
    */
    File sourceFile;

    /**
    * <code>keyFile</code> is the key file.
    */
    File keyFile;

    /**
    * <code>keyLength</code> is the file length of the key, once verified.
    */
    int keyLength;

    /**
    * <code>sourceLength</code> is the length of the source file.  
    */
    int sourceLength;

    /**
    * <code>rteLength</code> is the length of the .rte file given
    * by its <code>File</code> object.
    */
    int rteLength;

    /**
    * <code>keyCRC</code> is the CRC value of the key, once verified.
    */
    int keyCRC;

    /**
    * <code>sourceCRC</code> is the verified source-file CRC.
    */
    int sourceCRC;

    /**
    * <code>rteCRC</code> is the verified RTE-file CRC.
    */
    int rteCRC;

    /**
    * <code>keyName</code> is the file name of the key, without its path.
    */
    String keyName;

    /**
    * <code>sourceName</code> is the file name of the source file, without its path.
    */
    String sourceName;

    /**
    * <code>rteName</code> is the file name of the .rte file, without its path.
    */
    String rteName;

    /**
    * <code>expSrcCRC</code> is the source-file CRC read from an .rte file.
    */
    int expSrcCRC;

    /**
    * <code>expSrcLen</code> is the source-file length read from an .rte file.
    */
    int expSrcLen;

    /**
    * <code>expKeyCRC</code> is the expected key CRC read from an .rte file.
    * Once the correct parameters of the key have been validated, this variable will
    * equal <code>keyCRC</code>.
    */
    int expKeyCRC;

    /**
    * <code>expKeyLen</code> is the expected key length of the key
    * Once the correct length of the key has been found and validated, this variable
    * will equal <code>keyLength</code>
    */
    int expKeyLen;

    /**
    * <code>exVersion</code> is the version signature read from
    * an .rte file header.
    */
    int exVersion;

    /**
    * <code>expRteCRC</code> is the RTE-file CRC read from an .rte file.
    */
    int expRteCRC;

    /**
    * <code>expKeyName</code> is the expected key name of the key, read from the
    * .rte file header. This variable does not include the stored file path.
    */
    String expKeyName;

    /**
    * <code>expSrcName</code> is the expected name of the source file, read from the
    * .rte file header. This variable does not include the stored file path.
    */
    String expSrcName;

	/**
	* <code>keyFileClass</code> creates and manages an object with
	* the ability to determine the correct key file if the character
	* encoding of the key has been changed prior to the decoding process.
	*/
	private class keyFileClass
	{
		private File file;
		private BufferedInputStream input;
		private int hackMode;
		private boolean midhack;
		private int next;
		public int crc;
		public int length;
		private scrc checksum;

		public int getHackMode() { return hackMode; }

		/**
		* The method <code>keyFixed</code> is used to determine if a
		* linebreak character encoding has been changed.
		* @param len is the length determined from the field read from the .rte
		* file header.
		* @param crcValue is the CRC value determined from the field read from
		* the .rte file header.
		* @return true if a match is found.
		*/
		public boolean keyFixed(int len, int crcValue) throws IOException
		{
			// With the header's length, only conversions that keep the length are tried. A key
			// holding only CRs is tried as CR to LF and as CR CR pairs to CR LF. A key holding
			// only LFs is tried as LF to CR and as LF LF pairs to CR LF. Otherwise CR LF pairs are
			// tried as CR CR and as LF LF.
			if (length == len)
			{
				if (crc == crcValue)
					return true;
				// The nCR, nLF and nCRLF counts come from the last resetHack pass, so keyFixed
				// relies on being called while that pass is still the unconverted read made by the
				// constructor, as getKeyFileInfo does.
				if (checksum.nCRLF == 0)
				{
					if (checksum.nCR > 0 && checksum.nLF == 0)
					{
						resetHack(REPLACE_CR_BY_LF);
						if (crc == crcValue)
							return true;
						resetHack(REPLACE_CRCR_BY_CRLF);
						if (crc == crcValue)
							return true;
					}
					else if (checksum.nLF > 0 && checksum.nCR == 0)
					{
						resetHack(REPLACE_LF_BY_CR);
						if (crc == crcValue)
							return true;
						resetHack(REPLACE_LFLF_BY_CRLF);
						if (crc == crcValue)
							return true;
					}
				}
				else if (checksum.nLF == checksum.nCR)
				{
					resetHack(REPLACE_CRLF_BY_CRCR);
					if (crc == crcValue)
						return true;
					resetHack(REPLACE_CRLF_BY_LFLF);
					if (crc == crcValue)
						return true;
				}
				return false;
			}
			else
			{
				// resetHack overwrites length, so the unconverted length is kept for the size
				// tests below. For example, a 100-byte key with 4 CRs and no LFs matches a header
				// length of 104 only as CR to CRLF.
				int oldLen = length;
				if (checksum.nCRLF == 0)
				{
					if (checksum.nCR > 0 && checksum.nLF == 0)
					{
						if (oldLen + checksum.nCR == len)
						{
							resetHack(REPLACE_CR_BY_CRLF);
							if (length == len)
								if (crc == crcValue)
									return true;
						}
					}
					else if (checksum.nLF > 0 && checksum.nCR == 0)
					{
						if (oldLen + checksum.nLF == len)
						{
							resetHack(REPLACE_LF_BY_CRLF);
							if (length == len)
								if (crc == crcValue)
									return true;
						}
					}
				}
				else if (checksum.nCRLF == checksum.nCR &&
							checksum.nCRLF == checksum.nLF)
				{
					// Here the CR, LF and CR LF counts are equal, so removing one byte of each
					// pair shrinks the key by nCRLF. For example, 104 bytes with 4 pairs gives
					// 100.
					if (oldLen - checksum.nCRLF == len)
					{
						resetHack(REPLACE_CRLF_BY_CR);
						if (length == len)
							if (crc == crcValue)
								return true;
						resetHack(REPLACE_CRLF_BY_LF);
						if (length == len)
							if (crc == crcValue)
								return true;
					}
				}
				return false;
			}
		}

		/**
		* <code>keyFileClass</code>'s constructor.
		* @param f initializes the current File object.
		* @param h sets the current Hack mode.
		*/
		public keyFileClass(File f, int h) throws IOException
		{
			file = f;
			input = openBufferedInputStream(file);
			// The mark spans the whole key, which is at most MAX_FILE_SIZE bytes, so every reset
			// returns to the first byte. The buffer may grow to hold the entire key.
			input.mark(Integer.MAX_VALUE);
			checksum = new scrc();
			resetHack(h);
		}

		/*
		* Used to reset the file reading process.
		*/
		public void resetHack(int h) throws IOException
		{
			// The rewind comes before the counting pass so it covers the whole key, and again
			// after it so later reads start at the first byte. Length and CRC describe the key as
			// converted by mode h, read without wrapping.
			input.reset();
			hackMode = h;
			midhack = false;
			next = NO_REPLACEMENTS;
			checksum.reset();
			int ic;
			while ((ic = getNextByte(false)) != -1)
				checksum.update(ic);
			crc = checksum.getValueInt();
			length = checksum.getLengthInt();
			input.reset();
		}

		/**
		* <code>deconstruct</code> closes the key file stream and releases
		* the references held by this object.
		*/
		public void deconstruct() throws IOException
		{
			checksum = null;
			if (input != null) {
				input.close();
				input = null;
			}
			file = null;
		}

		/**
		* The method <code>getNextByte</code> returns the next byte
		* read from the current key file, applying the line break conversion
		* selected by the hackMode setting.
		* @param wrap is set true if reading needs to restart at the
		* beginning of the key file when its end is reached.
		* @return the next byte read from the key file, or -1 at its end when
		* not wrapping.
		*/
		public int getNextByte(boolean wrap) throws IOException
		{
			if (hackMode == NO_REPLACEMENTS)
			{
				int nib;
				if ((nib = input.read()) == -1 && wrap)
				{
					input.reset();
					nib = input.read();
				}
				return nib;
			}
			else if (midhack)
			{
				// A byte held back by a two-byte conversion is returned before anything new is
				// read.
				if (wrap || next != -1)
				{
					midhack = false;
					return next;
				} else
					return -1;
			}
			int nib;
			if ((nib = input.read()) == -1)
				if (wrap)
				{
					input.reset();
					nib = input.read();
				} else
					return -1;
			/* Ugly code may be needed to figure out conversions */
			if (hackMode == REPLACE_CR_BY_LF)
			{
				if (nib == 0x0D)
					nib = 0x0A;
			} else if (hackMode == REPLACE_LF_BY_CR)
			{
				if (nib == 0x0A)
					nib = 0x0D;
			} else if (hackMode == REPLACE_CR_BY_CRLF)
			{
				if (nib == 0x0D)
				{
					// The CR is returned now and an LF is held for the next call, so each CR grows
					// to two bytes.
					midhack = true;
					next = 0x0A;
				}
			} else if (hackMode == REPLACE_LF_BY_CRLF)
			{
				if (nib == 0x0A)
				{
					midhack = true;
					next = 0x0A;
					nib = 0x0D;
				}
			} else if (hackMode == REPLACE_CRLF_BY_CR)
			{
				// After a CR one byte is read ahead. An LF there is dropped, and any other byte is
				// held back and returned unchanged on the next call without being tested itself.
				// For example, CR CR LF stays CR CR LF.
				if (nib == 0x0D)
				{
					next = input.read();
					if (next == -1)
					{
						// At the end of a wrapping read the rewind drops the look-ahead, so the
						// next call restarts at the key's first byte and this CR is returned as
						// is.
						if (wrap)
							input.reset();
						else
							midhack = true;
					} else if (next != 0x0A)
						midhack = true;
				}
			} else if (hackMode == REPLACE_CRLF_BY_LF)
			{
				if (nib == 0x0D)
				{
					next = input.read();
					if (next == -1)
					{
						if (wrap)
							input.reset();
						else
							midhack = true;
					} else if (next == 0x0A)
					{
						// A CR LF pair collapses to the LF, while a CR before any other byte stays
						// and that byte is held back.
						nib = next;
					} else
						midhack = true;
				}
			} else if (hackMode == REPLACE_CRLF_BY_CRCR)
			{
				if (nib == 0x0D)
				{
					next = input.read();
					if (next == -1)
					{
						if (wrap)
							input.reset();
						else
							midhack = true;
					} else
					{
						// The byte after a CR is always held back, and an LF there becomes a
						// second CR.
						midhack = true;
						if (next == 0x0A)
							next = 0x0D;
					}
				}
			} else if (hackMode == REPLACE_CRCR_BY_CRLF)
			{
				if (nib == 0x0D)
				{
					next = input.read();
					if (next == -1)
					{
						if (wrap)
							input.reset();
						else
							midhack = true;
					} else
					{
						// Held bytes are not examined again, so the pairs never overlap. For
						// example, CR CR CR CR becomes CR LF CR LF.
						midhack = true;
						if (next == 0x0D)
							next = 0x0A;
					}
				}
			} else if (hackMode == REPLACE_CRLF_BY_LFLF)
			{
				if (nib == 0x0D)
				{
					next = input.read();
					if (next == -1)
					{
						if (wrap)
							input.reset();
						else
							midhack = true;
					} else
					{
						// CR LF becomes LF LF, and a CR before any other byte is left as it is.
						midhack = true;
						if (next == 0x0A)
							nib = 0x0A;
					}
				}
			} else if (hackMode == REPLACE_LFLF_BY_CRLF)
			{
				if (nib == 0x0A)
				{
					next = input.read();
					if (next == -1)
					{
						if (wrap)
							input.reset();
						else
							midhack = true;
					} else
					{
						// LF LF becomes CR LF, and an LF before any other byte is left as it is.
						midhack = true;
						if (next == 0x0A)
							nib = 0x0D;
					}
				}
			}
			return nib;
		}
	}


	/**
	* <code>validateArray</code> determines if an array is empty, that it contains
	* elements, that a user defined offset index is valid with the given array,
	* and that that it contains enough array elements after the offset index is
	* accounted for.
	* @param array the array whose elements are being check.
	* @param offset index of an array element.
	* @param offsetLen the number of elements starting at the offset index
	* to check for existence.
	*/
	private static void validateArray(byte array[], int offset, int offsetLen)
	{
		if (array == null)
			throw new ArrayIndexOutOfBoundsException("array is null");
		if (offset < 0)
			throw new ArrayIndexOutOfBoundsException("invalid start index");
		int len = array.length;
		if (len == 0)
			throw new ArrayIndexOutOfBoundsException("array is empty");
		// The last index touched is offset + offsetLen - 1, so putInt at offset 7 needs indices 7
		// to 10.
		if (offset + (offsetLen - 1) >= len)
			throw new ArrayIndexOutOfBoundsException("invalid end index");
	}

	/**
	* The method <code>putInt</code> stores an integer as four big-endian bytes
	* starting at the given offset.
	*/
	public static void putInt(int i, byte outArray[], int offset)
	{
		validateArray(outArray, offset, 4);
		// The low byte goes last. For example, 0x10000 at offset 23 gives bytes 00 01 00 00 at 23
		// to 26.
		int index = offset + 4 - 1;
		outArray[index] = (byte)(i & 0xFF);
		for (int j = index - 1; j >= offset; j--)
		{
			i >>>= 8;
			outArray[j] = (byte)(i & 0xFF);
		}
	}

	/**
	* The method <code>getInt</code> reads four big-endian bytes from an array
	* and returns them as an integer.
	* @param inArray the array that has an integer representation stored in its elements.
	* @param offset index of the chosen integer representation.
	*/
	public static int getInt(byte inArray[], int offset)
	{
		validateArray(inArray, offset, 4);
		int value = inArray[offset] & 0xFF;
		// The first byte is taken above, so three more follow. Each is masked to undo the sign
		// extension of byte.
		for (int i = 2, j = offset + 1; i >= 0; i--, j++)
			value = value << 8 | inArray[j] & 0xFF;
		return value;
	}

	/**
	* <code>openBufferedInputStream</code> is a function that opens a
	* file input for reading, by default buffering it.
	*
	* @param file the file to read from.
	* @return <code>BufferedInputStream</code> providing access to file's contents.
	* @throws IOException if an I/O Error occurs.
	*/
	public static BufferedInputStream openBufferedInputStream(File file)
		throws IOException
	{
		// A null file gives an IOException rather than a NullPointerException, and open errors are
		// rethrown with the file's name.
		if (file == null)
			throw new IOException("null File object");
		try
		{
			return new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException fex)
		{
			throw new IOException( "file " + file.getName() + " not found" );
		} catch (IOException ioex)
		{
			throw new IOException( "unable to read from " + file.getName() );
		}
	}

	/**
	* <code>openBufferedOutputStream</code> is a method that opens a
	* file output stream for writing, by default buffering it.
	*
	* @param file the file to write into.
	* @return <code>BufferedOutputStream</code> providing access to file's contents.
	* @throws IOException if an I/O Error occurs.
	*/
	public static BufferedOutputStream openBufferedOutputStream(File file)
		throws IOException
	{
		if (file == null)
			throw new IOException("null File object");
		try
		{
			return new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException fex)
		{
			throw new IOException( "file " + file.getName() + " not found" );
		} catch (IOException ioex)
		{
			throw new IOException( "unable to write to " + file.getName() );
		}
	}

	/**
	* <code>RTECore</code>'s constructor.
	*/
	RTECore() throws IOException
	{
		resetVariables();
	}

	/**
	* The method <code>resetVariables</code> resets global class information.
	* It is called once by the constructor.
	*/
	void resetVariables()
	{
		mode = false;
		rteFile = sourceFile = keyFile = null;
		expRteCRC = expKeyLen = expKeyCRC =
			expSrcLen = expSrcCRC =
			rteCRC = sourceCRC = keyCRC =
			rteLength = sourceLength = keyLength = exVersion = 0;
		expSrcName = expKeyName = rteName = sourceName = keyName = null;
		if (checksum == null) {
			checksum = new scrc();
		} else
			checksum.reset();
		// A fresh zeroed header each time keeps names from an earlier run from showing after a
		// shorter name.
		rteHeader = new byte[512];
		try
		{
			// A key stream still open is closed, and a failure on close is ignored.
			if (keyReader != null) {
				keyReader.deconstruct();
				keyReader = null;
			}
		} catch (IOException e)
		{
		}
	}

	/**
	* The method <code>getKeyFileInfo</code> computes the key file's name,
	* length and CRC. When decoding, it verifies the key file against the
	* .rte file header using a <code>keyFileClass</code>.
	*/
	void getKeyFileInfo() throws IOException
	{
		keyName = keyFile.getName();
		long fullLen = keyFile.length();
		if (fullLen > MAX_FILE_SIZE)
			throw new BigFileException(this,
				keyName + " is too large");
		if (fullLen == 0)
			throw new EmptFileException(this,
				keyName + " is empty");
		// Encoding only measures the key. Decoding needs the expected values that getRTEFileInfo
		// read from the header, so that call must come first.
		if (mode)
		{
			// Under 128 characters, the name and an ending zero byte both fit the header's
			// 128-byte field.
			if (keyName.length() >= 128)
				throw new BadNameException(this,
					keyName + " is too long a name");
			keyLength = (int)fullLen;
			keyCRC = checksum.getValue(keyFile);
			return;
		}
		keyReader = new keyFileClass(keyFile, NO_REPLACEMENTS);
		// These are the unconverted values, taken before keyFixed can switch the reader's mode.
		keyLength = keyReader.length;
		keyCRC = keyReader.crc;
		if (keyReader.keyFixed(expKeyLen, expKeyCRC))
		{
			// After a match the reader stays in the matching conversion mode, so decode later sees
			// the key bytes as they were at encoding. Length and CRC are read again because they
			// now describe the converted key.
			keyLength = keyReader.length;
			keyCRC = keyReader.crc;
		} else
		{
			// An exact match returns true in keyFixed before any conversion, so reaching this
			// branch always ends in one of these exceptions.
			if ( expKeyLen != keyLength)
				throw new BadLengException(this);
			if ( expKeyCRC != keyCRC)
				throw new BadCRCException(this);
		}
		// The name must match the stored name exactly, and it is checked only after length and
		// CRC.
		if ( !expKeyName.equals(keyName) )
			throw new BadNameException(this);
	}


	/**
	* The method <code>getSourceFileInfo</code> verifies the source file.
	* If verified it sends along the file's name, length and CRC.
	*/
	void getSourceFileInfo() throws IOException
	{
		sourceName = sourceFile.getName();
		long fullLen = sourceFile.length();
		// The limit includes the 512-byte header so the .rte file's length also fits in an int.
		// For example, a source of Integer.MAX_VALUE - 511 bytes is rejected.
		if ((fullLen + 512) > MAX_FILE_SIZE)
			throw new BigFileException(this,
				sourceName + " is too large");
		sourceLength = (int)fullLen;
		if (sourceLength == 0)
			throw new EmptFileException(this,
				sourceName + " is empty.");
		if (sourceName.length() >= 128)
			throw new BadNameException(this,
				sourceName + " is too long a name");
		sourceCRC = checksum.getValue(sourceFile);
	}


	/**
	* The method <code>getRTEFileInfo</code> verifies the input .rte file.
	* If verified, sends along the file's name, length and CRC.
	*/
	void getRTEFileInfo() throws IOException
	{
		rteName = rteFile.getName();
		long fullLen = rteFile.length();
		if (fullLen > MAX_FILE_SIZE)
			throw new BigFileException(this,
				rteName + " is too large");
		rteLength = (int)fullLen;
		if (rteLength == 0)
			throw new EmptFileException(this,
				rteName + " is empty.");
		BadRTEException badFile = new BadRTEException(this,
			"file " + rteName + " is not a valid .rte file");
		// A file shorter than the header cannot hold the signature, fields and names.
		if (rteLength < 512)
			throw badFile;
		BufferedInputStream is = openBufferedInputStream(rteFile);
		try
		{
			int ix;
			char ch;
			// The signature is checked byte by byte before the rest is read, so other files fail
			// early.
			for (ix = 0; ix <= 6; ix++) {
				rteHeader[ix] = (byte)is.read();
				if (rteHeader[ix] != RTE_FILE_SIGNATURE[ix])
					throw badFile;
			}

	        for (ix = 7; ix < 512; ix++)
				rteHeader[ix] = (byte)is.read();
	        expSrcCRC = getInt(rteHeader,7);
			expSrcLen = getInt(rteHeader,11);
			expKeyCRC = getInt(rteHeader,15);
			expKeyLen = getInt(rteHeader,19);
			exVersion = getInt(rteHeader,23);
			expRteCRC = getInt(rteHeader,27);

			StringBuffer sbuf = new StringBuffer();
			for (ix = 256; (ch = (char)rteHeader[ix]) != 0 && ix < 384; ix++)
				sbuf.append(ch);
	        expKeyName = sbuf.toString();
			sbuf = new StringBuffer();
			for (ix = 384; (ch = (char)rteHeader[ix]) != 0 && ix < 512; ix++)
				sbuf.append(ch);
			expSrcName = sbuf.toString();
			// The version is checked before the length and CRC tests.
			if (CHECK_RTE_VERSION && exVersion != RTE_VERSION)
				throw new BadVersException(this);
	        // The body is as long as the source, so the stored source length must equal the file
	        // length minus the 512-byte header.
	        if (expSrcLen != rteLength - 512)
				throw new BadLengException(this);
			// The CRC covers only the bytes after the header, as in encode.
			checksum.reset();
			int ic;
			while ((ic = is.read()) != -1)
				checksum.update(ic);
			rteCRC = (int)checksum.getValue();
	        if (expRteCRC != rteCRC)
				throw new BadCRCException(this);
		} finally
		{
			is.close();
		}
    }

	/**
	* The method <code>setupRTEHeader</code> creates the byte array that holds
	* information that will be stored at the beginning of an created RTE-encoded
	*  file.
	*/
	void setupRTEHeader() throws IOException
	{
		// The 512-byte header holds the signature at 0 to 6, then big-endian ints at 7 (source
		// CRC), 11 (source length), 15 (key CRC), 19 (key length), 23 (version) and 27 (body CRC).
		// The key name starts at 256 and the source name at 384, each in a 128-byte field. Bytes
		// 31 to 255 are not written here.
		rteHeader[0] = 'R';
		rteHeader[1] = 'T';
		rteHeader[2] = 'E';
		rteHeader[3] = 'N';
		rteHeader[4] = 'C';
		rteHeader[5] = '!';
		rteHeader[6] = 0x1A;

		/* Store source CRC and length */
		putInt(sourceCRC,rteHeader,7);
		putInt(sourceLength,rteHeader,11);

		/* Store key CRC and length */
		putInt(keyCRC,rteHeader,15);
		putInt(keyLength,rteHeader,19);

		/* Store version */
		putInt(RTE_VERSION,rteHeader,23);
		putInt(rteCRC,rteHeader,27);
		String shortName = keyName;
		byte byteArray[];
		// Names are kept under 128 characters, one byte each, so at least one byte of each field
		// stays unwritten to end the name when it is read back. This relies on the header bytes
		// after the name being zero.
		if (shortName.length() < 128)
		{
			byteArray = shortName.getBytes("ASCII");
			System.arraycopy(byteArray, 0, rteHeader, 256, byteArray.length);
		}
		shortName = sourceName;
		if (shortName.length() < 128)
		{
			byteArray = shortName.getBytes("ASCII");
			System.arraycopy(byteArray, 0, rteHeader, 384, byteArray.length);
        }
	}

	/**
	* The method <code>encode</code> XORs the source file with the repeating key
	* file and writes the .rte header followed by the result to the .rte file.
	*/
	void encode() throws IOException
	{
		rteName = rteFile.getName();
		BufferedOutputStream os = openBufferedOutputStream(rteFile);
		File f = rteFile.getAbsoluteFile().getParentFile();
		if (!f.canWrite())
			throw new BadPathException(this,
				"cannot create directory for .rte file");
		if (!f.exists()) { f.mkdirs(); }

		if (!rteFile.canWrite())
			throw new BadPathException(this, "cannot write .rte file");

		BufferedInputStream sfis = openBufferedInputStream(sourceFile);
		BufferedInputStream kfis = openBufferedInputStream(keyFile);
		// The body goes to a temporary file in the .rte file's directory first, because the header
		// holds the body CRC, which is known only after the full pass. The name adds the current
		// time in hex.
		File tempFile = new File( f + File.separator + "temp"
			+ Long.toHexString(System.currentTimeMillis()) + ".rte" );
		File fp = new File(tempFile.getParent());
		BufferedOutputStream fos = openBufferedOutputStream(tempFile);
		if (!fp.canWrite())
			throw new BadWriteException(this, "cannot create temp directory");
		if (!fp.exists()) { fp.mkdirs(); }
		if (!tempFile.canWrite())
			throw new BadWriteException(this, "cannot write temp file");

		int ix, iy, ixy;
		checksum.reset();
		kfis.mark(Integer.MAX_VALUE);
		while ((ix = sfis.read()) != -1)
		{
			// The key repeats. A 3-byte key over a 7-byte source is used as k0 k1 k2 k0 k1 k2 k0.
			if ((iy = kfis.read()) == -1)
			{
				kfis.reset();
				iy = kfis.read();
			}
			// XOR makes decoding the same operation, since (s ^ k) ^ k gives s back. The CRC
			// covers only the body, matching what getRTEFileInfo computes after the header.
			checksum.update(ixy = (ix ^ iy));
			fos.write(ixy);
		}
		fos.flush(); fos.close();
		kfis.close(); sfis.close();
		rteCRC = (int)checksum.getValue();
		// The body has exactly the source's length, so this is the source length plus 512.
		rteLength = (int)tempFile.length() + 512;
		setupRTEHeader();
		BufferedInputStream ffis = openBufferedInputStream(tempFile);
		for (ix = 0; ix < 512; ix++)
			os.write(rteHeader[ix]);
		while ((ix = ffis.read()) != -1)
			os.write(ix);
		os.flush(); os.close();
		ffis.close();
		// The temporary file is removed only after its contents were copied after the header.
		tempFile.delete();
	}


	/**
	* The method <code>decode</code> reverses <code>encode</code> using the key
	* file and checks the CRC and length of the restored source file.
	*/
	void decode() throws IOException
	{
		BufferedInputStream ffis = openBufferedInputStream(rteFile);
		BufferedOutputStream tos = openBufferedOutputStream(sourceFile);
		// The header was already read and checked by getRTEFileInfo and is only skipped here.
		for (int ix = 0; ix < 512; ix++)
			ffis.read();
		checksum.reset();
		int ixy, iyx;
		while ((ixy  = ffis.read()) != -1)
		{
			// The key reader wraps at its end and applies the conversion found by keyFixed, so it
			// yields the key bytes that were used at encoding.
			iyx = ixy ^ keyReader.getNextByte(true);
			checksum.update(iyx);
			tos.write(iyx);
		}
		tos.flush(); tos.close(); ffis.close();
		keyReader.deconstruct(); keyReader = null;
		sourceCRC = (int)checksum.getValue();
		sourceLength = (int)sourceFile.length();
		// A mismatched result is deleted before throwing, so no wrongly decoded file is left under
		// the source name. The CRC is checked before the length.
		if (expSrcCRC != sourceCRC)
		{
			sourceFile.delete();
			throw new BadCRCException(this,
				"decoding failed - " + sourceName + " has incorrect CRC");
		}
		if (expSrcLen != sourceLength)
		{
			sourceFile.delete();
			throw new BadLengException(this,
				"decoding failed - " + sourceName + " has incorrect length");
        }
	}
}
