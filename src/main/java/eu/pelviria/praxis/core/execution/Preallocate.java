/*
 * Resizes ten files without writing to them, then times writing ten one-gibibyte zero-filled files
 * and prints the milliseconds taken.
 */
package eu.pelviria.praxis.core.execution;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class Preallocate {

	public static void main(String[] args) throws IOException {
		for(int i = 0; i < 10; i++) {
		RandomAccessFile raf = new RandomAccessFile("meuh" + i, "rw");
		
		// (16 × 1024 − 1) GiB, that is 16383 GiB per file; the L suffix makes the product long, so
		// it does not overflow int.
		raf.setLength((16L * 1024 - 1) * 1024 * 1024 * 1024);
		raf.close();
		}

		// The clock starts after the resize loop, so only the writes are timed.
		long t = System.currentTimeMillis();
		
		byte[] b = new byte[1024];
		
		for(int i = 0; i < 10; i++) {
			OutputStream os = new BufferedOutputStream(new FileOutputStream("cuicui_" + i), 1024);
			
			for(int j = 0; j < 1024 * 1024; j++) {
				os.write(b, 0, 1024);
			}
			
			os.close();
		}
		
		System.out.println(System.currentTimeMillis() - t);
	}

}
