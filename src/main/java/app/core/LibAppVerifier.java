/*
 * Checks whether the libapp.so built for the device's primary ABI matches a fixed SHA-256 digest.
 * Archives are searched in list order, and the first one that contains the entry decides the
 * result. False comes back only when no archive has the entry or the digest differs. Failures in
 * opening, reading or hashing escape as unchecked throwables rather than returning false.
 */
package app.core;

import android.os.Build;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class LibAppVerifier {

    // Hashes libapp.so for the primary ABI in the first archive that contains it
    // and compares the SHA-256 hex digest with the expected one.
    public static boolean isLibAppTrusted(ArrayList apkPaths) {
        try {
            String expectedHash = "ba39095c548613bbfa03a418e5b3a06d874585936c007ee18402cf01e2af85a5";
            String[] abis = Build.SUPPORTED_ABIS;
            // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one; an
            // empty array is an error, not a mismatch.
            if (abis.length == 0) {
                throw new NoSuchElementException("Array is empty.");
            }
            // For example, an arm64-v8a device looks for "lib/arm64-v8a/libapp.so".
            String entryName = "lib/" + abis[0] + "/libapp.so";
            Iterator it = apkPaths.iterator();
            while (it.hasNext()) {
                ZipFile zipFile = new ZipFile((String) it.next());
                try {
                    ZipEntry entry = zipFile.getEntry(entryName);
                    // An archive without the entry is closed and skipped, and the loop moves on to
                    // the next path.
                    if (entry == null) {
                        zipFile.close();
                    } else {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        InputStream inputStream = zipFile.getInputStream(entry);
                        try {
                            // Reading in 64 KiB chunks hashes a large library without loading it
                            // into memory whole.
                            byte[] buffer = new byte[65536];
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                messageDigest.update(buffer, 0, read);
                            }
                            inputStream.close();
                            byte[] digest = messageDigest.digest();
                            StringBuilder sb = new StringBuilder();
                            // The empty appends add nothing, so the result is plain lowercase hex,
                            // two characters per byte: a 32-byte digest gives 64 characters, and
                            // byte 0x0a becomes "0a".
                            sb.append("");
                            int i = 0;
                            for (byte b : digest) {
                                i++;
                                if (i > 1) {
                                    sb.append("");
                                }
                                Object[] args = {Byte.valueOf(b)};
                                sb.append(String.format("%02x", Arrays.copyOf(args, args.length)));
                            }
                            sb.append("");
                            // The comparison is case-sensitive, so the expected digest has to be
                            // lowercase hex like the string built here.
                            boolean equals = sb.toString().equals(expectedHash);
                            zipFile.close();
                            return equals;
                        } catch (Throwable readError) {
                            try {
                                throw readError;
                            } catch (Throwable rethrown) {
                                // On a failed read, the stream and the error are passed to
                                // Equality.closeSuppressed, then the original throwable is
                                // rethrown unchanged.
                                Equality.closeSuppressed(inputStream, readError);
                                throw rethrown;
                            }
                        }
                    }
                } catch (Throwable zipError) {
                    try {
                        throw zipError;
                    } catch (Throwable rethrown) {
                        Equality.closeSuppressed(zipFile, zipError);
                        throw rethrown;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            // Checked exceptions such as IOException or NoSuchAlgorithmException leave this method
            // even though it declares none, so callers cannot rely on the compiler to flag them.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is; the
        // RuntimeException return type exists only so callers can write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
