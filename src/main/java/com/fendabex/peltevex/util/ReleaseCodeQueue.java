/*
 * Keeps release codes together with the time each was added, and drops any code older than a set
 * number of hours (24 by default). Codes are pushed one at a time or parsed from the
 * comma-separated "code;millis" list that toString produces, so the queue can be saved as a string
 * and restored. Every push first stores the code and then removes expired entries. Readers get the
 * codes newest first, or joined in map order.
 */
package com.fendabex.peltevex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ReleaseCodeQueue {

    /**
     * Maps each code to the time it was first pushed; a code is stored at most once.
     */
    private Map<String, Date> queue = new HashMap<String, Date>();

    private int hourToKeep = 24; // how long a release code is kept, in hours

    public ReleaseCodeQueue(){
    }
    public ReleaseCodeQueue(int hours) {
      hourToKeep = hours;
    }

    // parses comma separated entries of the form "code;timestamp"
    public void copyFromString(String str) {

        // An entry without a ";timestamp" part gets the current time, and a non-numeric timestamp
        // makes Long.parseLong throw. Entries already outside the keep window are removed by the
        // push itself, so "A;0" is dropped at once.
        if(str != null && str.length() > 0) {
            String[] codes = str.split(",");

            for(String code : codes) {
                String[] dataSplit = code.split(";");

                Date date = new Date();
                String releaseCode = "";
                if(dataSplit.length > 0){
                    releaseCode = dataSplit[0];
                }
                if(dataSplit.length > 1) {
                    date = new Date(Long.parseLong(dataSplit[1]));
                }

                pushReleaseCode(releaseCode, date);
            }
        }
    }

    public void pushReleaseCode(String rc) {
        pushReleaseCode(rc, new Date());
    }

    public void pushReleaseCode(String rc, Date date) {

        // A repeated code keeps its first time, so pushing it again does not extend how long it is
        // kept.
        if (!queue.containsKey(rc)) {
            queue.put(rc, date);
        }
        clearOveragedEntries();
    }

    private void clearOveragedEntries() {
        // Expired keys are collected first and removed afterwards, because removing from the map
        // while iterating its keySet would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<String>();
        Date now = new Date();
        for (String key : queue.keySet()) {
            // The 60L makes this long arithmetic, so large hour counts don't overflow int; 24
            // hours gives 86,400,000 ms.
            long millisKept = hourToKeep * 60L * 60 * 1000;
            if (queue.get(key).getTime() + millisKept < now.getTime()) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            queue.remove(key);
        }
    }

    public List<String> releaseCodes() {
        List<String> newReleaseCodes = new ArrayList<String>();
        // Each time once: codes that share a time are all added on its turn.
        List<Date> dates = new ArrayList<Date>(new HashSet<Date>(queue.values()));
        // Sorts newest first. Example: A at time 10 and B and C both at 20 give B and C (in map
        // order), then A.
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o2.compareTo(o1);
            }
        });

        for (Date date : dates) {
            for (String key : queue.keySet()) {
                Date dateInQueue = queue.get(key);

                if (dateInQueue.getTime() == date.getTime()) {
                    newReleaseCodes.add(key);
                }
            }
        }

        return newReleaseCodes;
    }

    public String releaseCodesAsCommaSeparatedString() {
        return concatenateWithToken(",");
    }

    public String releaseCodesAsNLSeparatedString() {
        return concatenateWithToken("\n");
    }

    private String concatenateWithToken(String token) {
        StringBuilder str = new StringBuilder();
        for (String key : queue.keySet()) {
            str.append(key).append(token);
        }

        // Removes one character, which is enough for the single-character tokens used here; an
        // empty queue gives "".
        if (str.toString().endsWith(token)) {
            str.deleteCharAt(str.length() - 1);
        }

        return str.toString();
    }

    public void clearAll() {
        queue.clear();
    }

    public int size() {
        return queue.size();
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        int i = 0;
        for (String key : queue.keySet()) {
            if(i > 0) {
                b.append(",");
            }
            // Uses the same "code;millis" format that copyFromString parses, so the output can be
            // fed back into it.
            b.append(key + ";" + queue.get(key).getTime());
            i++;
        }
        return b.toString();
    }
}
