/*
 * Tests JNIFOTA against the partition folder /cache/dprw. The cases are writing a delta with a
 * split file appended and then setting the flag and erasing the delta, the size limit of
 * DP_MAX_BLOCK blocks of DP_BLOCK_SIZE bytes, and reading an auth name and secret from
 * auth/<name>. Each input comes from file(), which makes a temporary file of an exact length.
 */
package com.fensario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** JNIFOTA over the dprw library (partition folder /cache/dprw), in the app's sandbox as the app loads it */
@RunWith(RobolectricTestRunner.class)
public class JNIFOTATest {
	private final JNIFOTA jni = new JNIFOTA();

	/**
	 * setLength gives an all-zero file of the requested size, since only the length is tested; the
	 * file is removed when the JVM exits.
	 */
	private static File file(long nBytes) throws Exception {
		File file = File.createTempFile("delta", ".bin");
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(nBytes);
		}
		file.deleteOnExit();
		return file;
	}

	@Test
	public void deltaIsWrittenFlaggedAndErased() throws Exception {
		File delta = file(4096);
		File split = file(100);
		// Both the returned count and the partition's delta file are the sum of the two inputs,
		// 4096 + 100 = 4196.
		assertEquals(4196, jni.FOTA_SetWriteDelta(delta.getPath(), split.getPath()));
		assertEquals(4196, new File("/cache/dprw/delta").length());
		assertEquals(0, jni.FOTA_SetFlag());
		assertEquals(JNIFOTA.DP_FLAG_TODO, jni.FOTA_GetFlag());
		assertEquals(0, jni.FOTA_SetEraseDelta());
		assertFalse(new File("/cache/dprw/delta").exists());
	}

	@Test
	public void deltaPastTheLastBlockIsRefused() throws Exception {
		File delta = file(jni.DP_MAX_BLOCK * jni.DP_BLOCK_SIZE);
		// A delta of exactly the limit gives 0 here, while one byte more gives 1 from SetPreconfig
		// and -1 from SetWriteDelta.
		assertEquals(0, jni.FOTA_SetPreconfig(delta.getPath(), ""));
		File tooBig = file(jni.DP_MAX_BLOCK * jni.DP_BLOCK_SIZE + 1);
		assertEquals(1, jni.FOTA_SetPreconfig(tooBig.getPath(), ""));
		assertEquals(-1, jni.FOTA_SetWriteDelta(tooBig.getPath()));
	}

	@Test
	public void authNameAndSecretComeFromThePartition() throws Exception {
		File auth = new File("/cache/dprw/auth/lf");
		auth.getParentFile().mkdirs();
		// The first line is read as the ID and the second as the password; a name with no file
		// gives an empty string.
		Files.write(auth.toPath(), "admin\ns3cret\n".getBytes());
		assertEquals("admin", jni.FOTA_GetAuthID("lf"));
		assertEquals("s3cret", jni.FOTA_GetAuthPassword("lf"));
		assertTrue(jni.FOTA_GetAuthID("none").isEmpty());
	}
}
