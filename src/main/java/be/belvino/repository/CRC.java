/*
 * Computes two 32-bit checksums of a file's content: Adler-32 into crc1 and CRC-32 into crc2, both
 * fed from the same 4096-byte reads, with the stream closed even when a read fails. Each 64-bit
 * getValue is folded by XORing its high half into its low half; both checksums fit in 32 bits, so
 * the fold equals the low 32 bits.
 */
package be.belvino.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public final class CRC
{
    public final int crc1;
    public final int crc2;
    
	public CRC(File file) throws IOException
	{
		Checksum checksum = new java.util.zip.Adler32();
		Checksum checksum2 = new java.util.zip.CRC32();
		FileInputStream inputStream = new FileInputStream(file);
		try
		{
			byte Buffer[] = new byte[4096];
			int len;
			while ((len = inputStream.read(Buffer,0,Buffer.length)) > 0)
			{
				checksum.update(Buffer,0,len);
				checksum2.update(Buffer,0,len);
			}
		}
		finally
		{
			inputStream.close();
		}
		long crc = checksum.getValue();
		crc1 = (int)(crc ^ (crc >> 32));
		crc = checksum2.getValue();
		crc2 = (int)(crc ^ (crc >> 32));		
	}
}
// CRC
