/*
 * Base for clickable leaves that turn a list of groups into a plain-text report. Its own click
 * does nothing, and subclasses decide where the text goes. The list is kept by reference, so
 * groups added to it later still appear.
 */
package com.lenovo.lenovoabout.info.collect;

import com.lenovo.lenovoabout.info.model.InfoGroup;
import com.lenovo.lenovoabout.info.model.InfoItem;
import com.lenovo.lenovoabout.info.model.InfoLeaf;

import java.util.ArrayList;

public class ReportAction extends InfoLeaf {
    ArrayList<InfoGroup> infos;

    public ReportAction(ArrayList<InfoGroup> infos, String title, String summary) {
        super(title, summary, Level.NORMAL);
        this.infos = infos;
    }

    /**
     * Example: a group "A" with summary "B" and one item titled "x", summary "y" at NORMAL gives
     * "A, B\nx\ny\nNORMAL\n\n" followed by a dashed line. Nested groups appear only as their own
     * title, summary and computed level.
     */
    protected String buildReport() {
        StringBuffer contentBuffer = new StringBuffer();
        for (InfoGroup group : this.infos) {
            contentBuffer.append(group.getTitle() + ", " + group.getSummary() + "\n");
            for (InfoItem item : group.getItems()) {
                contentBuffer.append(item.getTitle() + "\n");
                contentBuffer.append(item.getSummary() + "\n");
                contentBuffer.append(item.getLevel() + "\n");
                contentBuffer.append("\n");
            }
            contentBuffer.append("------------------------------------------\n");
        }
        return contentBuffer.toString();
    }
}
