/*
 * Serializable holder for contact ids grouped by kind of local change: local ids, added raw ids
 * (as Integer), and updated and deleted ids (as Long).
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocalChange implements Serializable {
    public List<Long> localIds = new ArrayList<Long>();

    public List<Integer> addedRawIds = new ArrayList<Integer>();

    public List<Long> updatedIds = new ArrayList<Long>();

    public List<Long> deletedIds = new ArrayList<Long>();

    @Override
    public String toString() {
        // Only the three change-list sizes are printed; localIds is left out.
        return "LocalChange, add:" + addedRawIds.size() + ",diff:" + updatedIds.size() + ",del:" + deletedIds.size();
    }
}
