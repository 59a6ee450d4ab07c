/*
 * Returns a lasting random identifier that is kept as text in a named file, creating the file with
 * a fresh UUID when it is missing. The two load methods differ only in where the file lives: a
 * "data" folder on shared external storage, or the directory from
 * DirectoryHelper.getDataDirectory. Both fall back to createUuidFile. A failure to create the
 * directory, open the file or read it returns the empty string instead of throwing, so callers
 * must treat "" as meaning no id.
 */
package com.velvitia.base.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class UuidStore {
    public static String loadOrCreateExternalId(String filename) {
        // app data directory in external storage
        File directory = new File(Environment.getExternalStorageDirectory(), "data");
        // The directory is created when it is missing. If that fails, "" is returned without
        // touching the file.
        if (!directory.exists() && !directory.mkdirs()) {
            return "";
        }

        File file = new File(directory, filename);
        if (!file.exists()) {
            return createUuidFile(directory, filename);
        }

        String id = "";

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            // A single read into a 1024-byte buffer takes at most the first 1024 bytes. A UUID
            // string is 36 bytes, so a file this class wrote fits easily.
            byte[] buffer = new byte[1024];
            for (int i = 0; i < 1024; i++) {
                buffer[i] = (byte) 0x00;
            }
            int readBytes = inputStream.read(buffer);
            // Math.max turns the -1 that an empty file returns into 0. An empty file therefore
            // yields "" and is not replaced with a new id.
            id = new String(buffer, 0, Math.max(readBytes, 0));

            inputStream.close();
            return id;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String loadOrCreateId(Context context, String filename) {
        // The directory is not checked or created here. If it is missing, createUuidFile cannot
        // open the file and returns "".
        File directory = DirectoryHelper.getDataDirectory(context);

        File file = new File(directory, filename);
        if (!file.exists()) {
            return createUuidFile(directory, filename);
        }

        String id = "";

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            for (int i = 0; i < 1024; i++) {
                buffer[i] = (byte) 0x00;
            }
            int readbytes = inputStream.read(buffer);
            // The read has three outcomes. A result from 0 to 1023 returns the file's text. A
            // result of -1 (an empty file) rewrites the file with a new UUID. A full 1024 bytes
            // takes the branch below.
            if (0 <= readbytes && readbytes < 1024) {
                id = new String(buffer, 0, readbytes);

                inputStream.close();
                return id;
            } else {
                inputStream.close();
                // a file filling the whole buffer yields a fresh id that is not stored
                if (readbytes >= 1024) {
                    return UUID.randomUUID().toString();
                } else {
                    return createUuidFile(directory, filename);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Overwrites any existing file with a new 36-character UUID string, encoded in the platform's
     * default charset. The finally block closes the stream even when the write fails. If opening
     * or writing fails, "" is returned and any file already opened may be left empty.
     */
    public static String createUuidFile(File directory, String filename) {
        File file = new File(directory, filename);
        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(file);

            String uuid = UUID.randomUUID().toString();
            try {
                outputStream.write(uuid.getBytes());
            } finally {
                outputStream.close();
            }
            return uuid;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
