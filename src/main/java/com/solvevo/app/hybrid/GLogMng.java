/*
 * Keeps an in-memory, size-capped list of timestamped log lines, shared through the single static
 * instance, and mirrors it to logfile.txt in the app's files directory. push appends a line and
 * trims the list. load replaces the list with the file's lines, and save rewrites the file only
 * when push has run since the last successful save. getText returns everything as one
 * newline-joined string. The updated flag is the only link between push and save; load leaves it
 * untouched, so a freshly loaded list is not rewritten until something new is pushed.
 */
package com.solvevo.app.hybrid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GLogMng {

    public static GLogMng instance = new GLogMng();

    private ArrayList<String> logs = new ArrayList<>();

    private int capacity = 1000;
    private boolean updated = false;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private GLogMng() {
    }

    public void push(String category, String message) {
        updated = true;
        logs.add(String.format("%s %s : %s", dateFormat.format(new Date()), category, message));
        // Trims from the front so the oldest lines go first, and a lowered capacity only takes
        // effect here. For example, with capacity 3 and 5 stored lines, one push makes 6 lines and
        // then keeps the newest 3.
        while (logs.size() > capacity) {
            logs.remove(0);
        }
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void load(Context context) {
        ArrayList<String> logs = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(context.getFilesDir().getCanonicalPath() + "/logfile.txt"));
            String line = reader.readLine();
            while (line != null) {
                logs.add(line);
                line = reader.readLine();
            }
            // Assigned only after the whole file has been read, so a missing or unreadable file
            // leaves the current list in place.
            this.logs = logs;
        } catch (Exception e) {
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    public void save(Context context) {
        if (!updated) {
            return;
        }

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(context.getFilesDir().getCanonicalPath() + "/logfile.txt", false));
            for (String log : logs) {
                writer.write(log);
                writer.newLine();
            }
            updated = false;
        } catch (Exception e) {
        } finally {
            try {
                writer.flush();
            } catch (Exception e) {
            }
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
    }

    public String getText() {
        return String.join("\n", logs);
    }

}
