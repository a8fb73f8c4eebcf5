package minitool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native library miniTool (libminiTool.so, reached through MapManger's JNI
 * methods; not available on this host). It answers from the game's data folder:
 * <ul>
 * <li>the game's local accounts are the lines of {@value #ACCOUNTS_FILE} in that folder, one
 * account a line as {@code <uin> <nickname>} (UTF-8; blank lines and lines starting with # are
 * skipped), the account that signed in last on the last line;</li>
 * <li>the map folder for import index N is {@code w<N>}.</li>
 * </ul>
 */
public final class MiniTool {
    public static final String ACCOUNTS_FILE = "accounts.txt";

    private static String basePath;

    private MiniTool() {
    }

    /**
     * Opens the game's data folder; 0 when it is a folder, -1 otherwise.
     */
    public static synchronized int readerInit(String path) {
        if (path == null || !new File(path).isDirectory()) {
            return -1;
        }
        basePath = path;
        return 0;
    }

    /**
     * The accounts as id, name pairs (an even index holds the id, the next one the name); empty when
     * the folder lists none, null before {@link #readerInit(String)} succeeded.
     */
    public static synchronized String[] getAccountList() {
        if (basePath == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        File file = new File(basePath, ACCOUNTS_FILE);
        if (file.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split("\\s+", 2);
                    result.add(parts[0]);
                    result.add(parts.length > 1 ? parts[1] : "");
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * The number in the name of the map folder for an import index.
     */
    public static long getMapImportIndex(int index) {
        return index;
    }
}
