/*
 * Downloads a file from a URL into the app's private files directory. It skips the download when a
 * file with that name and the expected byte length is already there. GetImage checks for an
 * existing file, reads the whole HTTP response into memory, creates the target file and writes the
 * bytes in one call. Each failure is logged and turns into a false result. The static that
 * activity must be set before GetImage runs, because both the lookup and the write resolve paths
 * through it.
 */
package info.cyvilia.mobile_kiosk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Image_Manager {
    private static boolean init_flag = false;
    /**
     * Init fills indexes 1 to 11; slot 0 is never assigned and stays null.
     */
    public static String[] bg_position = new String[12];

    public static Kiosk_Main_Activity that;

    /**
     * Only fills the position table and sets init_flag; GetImage calls it on first use if nothing
     * did earlier.
     */
    public static void Init() {
        bg_position[1] = "left top";
        bg_position[2] = "left center";
        bg_position[3] = "left bottom";
        bg_position[4] = "center top";
        bg_position[5] = "center center";
        bg_position[6] = "center bottom";
        bg_position[7] = "right top";
        bg_position[8] = "right center";
        bg_position[9] = "right bottom";
        bg_position[10] = "stretch stretch";
        bg_position[11] = "fit fit";
        init_flag = true;
    }

    /**
     * Returns true when a file named New_File_Name of exactly File_Size bytes already exists or
     * when the download is written out, and false on any caught failure. progress records how far
     * the method got and appears in the exception logs, so a logged 3 means the file existed but
     * its length differed.
     */
    public static boolean GetImage(final String link, String New_File_Name, int File_Size) {
        int progress = 1;
        if (!init_flag) Init();
        try {
            // Errors in the cache check are logged and swallowed, so the method falls through to a
            // fresh download.
            try {

                Paddy_Utils.Log_d(16384, "GetImage()", "FILE Path:  " + that.getFilesDir());

                File file = that.getFileStreamPath(New_File_Name);
                Paddy_Utils.Log_d(16384, "GetImage()", "FILE Absolute:  " + file.getAbsolutePath());

                progress = 2;
                if (file.exists()) {
                    progress = 3;
                    //  File Exists! Lets checkout the Size
                    if (file.length() == File_Size) {
                        progress = 4;
                        //  File is perfect
                        Paddy_Utils.Log_d(16384, "GetImage()", "FILE FOUND and Matches: " + New_File_Name + " " + File_Size);
                        return true;
                    }
                }
            } catch (Exception Ex) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + progress + " " + Ex.toString(), true);
            }

            InputStream input;
            try {
                URL url = new URL(link);
                progress = 10;
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                progress = 20;

                connection.setDoInput(true);
                connection.connect();
                // For an HTTP error status such as 404, getInputStream throws an IOException,
                // which the branch below turns into false.
                input = connection.getInputStream();
            } catch (IOException e) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Error: " + e.getMessage().toString(), true);
                return false;
            } catch (Exception Ex) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + progress + " " + Ex.toString(), true);
                return false;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;

            try {
                // Reads in 8 KB chunks until end of stream, holding the whole body in memory
                // before any disk write, so a failed read leaves an existing file as it was.
                while ((bytesRead = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, bytesRead);
                }
            } catch (IOException ex) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + ex.toString(), true);
                return false;
            } catch (Exception ex) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + progress + " " + ex.toString(), true);
                return false;
            } finally {
                // The input stream is closed whether or not the read succeeded; a failure to close
                // is ignored.
                try { input.close(); } catch (IOException ex) { }
            }
            progress = 26;
            // Resolves to the same place as getFileStreamPath above: the files directory plus the
            // given name.
            File file = new File(that.getFilesDir() + File.separator + New_File_Name);
            progress = 50;
            try {
                // If the file already exists, createNewFile just returns false, and the
                // FileOutputStream below truncates it, so a stale file of the wrong size is
                // overwritten.
                file.createNewFile();
                progress = 75;
            } catch (IOException e) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + e.toString(), true);
                return false;
            } catch (Exception Ex) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + progress + " " + Ex.toString(), true);
                return false;
            }

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                progress = 100;
            } catch (FileNotFoundException e) {
                Paddy_Utils.Log_d(16384, "GetImage()", "FileNotFoundException", true);
                return false;
            } catch (Exception Ex) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + progress + " " + Ex.toString(), true);
                return false;
            }
            try {
                // A size mismatch is only logged; the downloaded bytes are still saved and the
                // method can still return true.
                if (File_Size != bytes.size())
                    Paddy_Utils.Log_d(16384, "GetImage()", "File_Size Doesnt Match: " + File_Size + " != " + bytes.size(), true);
            } catch (Exception Ex) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + progress + " " + Ex.toString(), true);
            }
            progress = 110;
            try {
                fos.write(bytes.toByteArray());
                fos.close();
                return true;
            } catch (IOException e) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + e.toString(), true);
                return false;
            } catch (Exception Ex) {
                Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + progress + " " + Ex.toString(), true);
                return false;
            } finally {
                try { fos.close(); } catch (IOException ex) { }
            }
        } catch (NullPointerException Ex) {
            // Catches anything that escapes the inner blocks, such as an unset that activity, and
            // falls through to the final false.
            Paddy_Utils.Log_d(16384, "GetImage()", "NullPointerException: " + progress + " " + Ex.toString(), true);
        } catch (Exception Ex) {
            Paddy_Utils.Log_d(16384, "GetImage()", "Exception: " + progress + " " + Ex.toString(), true);
        }
        return false;
    }
}
