/*
 * Fills the about screen's contact rows from AboutConfig and sets up one summary row that stands
 * for them. init hides each row whose value is empty, then sorts the eight values into
 * contactState. With exactly one filled value, the summary row copies that row, and a tap on it
 * forwards a click to that row. With several filled values, a tap opens list 1 through the
 * activity; with none, the summary row is hidden. countVisibleItems reads the visibility that init
 * set.
 */
package com.lenovo.lenovoabout;

import android.text.TextUtils;
import android.view.View;

import com.lenovo.lenovoabout.api.AboutConfig;
import com.lenovo.lenovoabout.AboutSection;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.utils.TalkbackHelper;

public class ContactsSection implements AboutSection {
    LenovoAboutActivity activity;
    AboutConfig aboutConfig;

    ListItemView qqGroupItem, weiboItem, emailItem, summaryItem, websiteItem, weixinItem, bbsItem, otherOneItem, otherTwoItem;
    TalkbackHelper talkbackHelper;

    // 0 = none, 1 = email, 2 = weibo, 3 = QQ group, 4 = website, 5 = weixin,
    // 6 = bbs, 7 = other one, 8 = other two, 9 = several items
    int contactState = 0;

    /**
     * Takes the row views and the config from fields already set on the activity, so the activity
     * must create them before it builds this section.
     */
    public ContactsSection(LenovoAboutActivity activity) {
        this.activity = activity;
        this.aboutConfig = activity.mAboutConfig;

        this.qqGroupItem = activity.tivQQGroup;
        this.weiboItem = activity.tivSina;
        this.emailItem = activity.tivEmail;
        this.summaryItem = activity.tivContact;
        this.websiteItem = activity.tivWebsite;
        this.weixinItem = activity.tivWeixin;
        this.bbsItem = activity.tivBBS;
        this.otherOneItem = activity.tivOtherOne;
        this.otherTwoItem = activity.tivOtherTwo;

        this.talkbackHelper = new TalkbackHelper(activity);
    }

    /**
     * TextUtils.isEmpty treats null and the empty string alike, so a missing value hides the row;
     * otherwise the row shows the value as its summary.
     */
    void setItemSummary(ListItemView listItemView, String summary) {
        if (TextUtils.isEmpty(summary)) {
            listItemView.setVisibility(View.GONE);
        } else {
            listItemView.setVisibility(View.VISIBLE);
            listItemView.setSummary(summary);
            listItemView.setSummaryVisibility(View.VISIBLE);
        }
    }

    @Override
    public void init() {
        // Values are read once for each init call, so config changes are not seen until init runs
        // again.
        String email = aboutConfig.getEmail();
        String weibo = aboutConfig.getWeibo();
        String qqGroup = aboutConfig.getQQGroup();
        String website = aboutConfig.getWebSite();
        String weixin = aboutConfig.getWeixin();
        String bbs = aboutConfig.getBBS();
        String otherOneName = aboutConfig.getOtherOneName();
        String otherOneValue = aboutConfig.getOtherOneValue();
        String otherTwoName = aboutConfig.getOtherTwoName();
        String otherTwoValue = aboutConfig.getOtherTwoValue();

        setItemSummary(emailItem, email);
        setItemSummary(qqGroupItem, qqGroup);
        setItemSummary(weiboItem, weibo);
        setItemSummary(websiteItem, website);
        setItemSummary(weixinItem, weixin);
        setItemSummary(bbsItem, bbs);
        // The two free-form rows get their titles from config before their visibility is decided,
        // so a hidden row still receives a title.
        otherOneItem.setTitle(otherOneName);
        otherTwoItem.setTitle(otherTwoName);
        setItemSummary(otherOneItem, otherOneValue);
        setItemSummary(otherTwoItem, otherTwoValue);

        // This first test covers all eight contact values. If all of them are empty, the state is
        // 0. Each later branch is reached only after this one
        // fails, so it matches exactly one non-empty field. Two or more filled fields fall through
        // to 9.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(qqGroup) &&
                TextUtils.isEmpty(website) && TextUtils.isEmpty(weixin) && TextUtils.isEmpty(bbs) &&
                TextUtils.isEmpty(otherOneValue) && TextUtils.isEmpty(otherTwoValue)) {
            contactState = 0;
        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(website) &&
                TextUtils.isEmpty(weixin) && TextUtils.isEmpty(bbs) &&
                TextUtils.isEmpty(otherOneValue) && TextUtils.isEmpty(otherTwoValue)) {
            contactState = 3;

        } else if (TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(website) &&
                TextUtils.isEmpty(weixin) && TextUtils.isEmpty(bbs) &&
                TextUtils.isEmpty(otherOneValue) && TextUtils.isEmpty(otherTwoValue)) {
            contactState = 1;

        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(website) &&
                TextUtils.isEmpty(weixin) && TextUtils.isEmpty(bbs) &&
                TextUtils.isEmpty(otherOneValue) && TextUtils.isEmpty(otherTwoValue)) {
            // Example: with only weibo filled, the value fails the all-empty test, the QQ-group
            // branch and the email branch, since each of those needs weibo empty, and lands here
            // with 2.
            contactState = 2;

        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(weibo) &&
                TextUtils.isEmpty(weixin) && TextUtils.isEmpty(bbs) &&
                TextUtils.isEmpty(otherOneValue) && TextUtils.isEmpty(otherTwoValue)) {
            contactState = 4;

        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(weibo) &&
                TextUtils.isEmpty(website) && TextUtils.isEmpty(bbs) &&
                TextUtils.isEmpty(otherOneValue) && TextUtils.isEmpty(otherTwoValue)) {
            contactState = 5;

        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(weibo) &&
                TextUtils.isEmpty(weixin) && TextUtils.isEmpty(website) &&
                TextUtils.isEmpty(otherOneValue) && TextUtils.isEmpty(otherTwoValue)) {
            contactState = 6;

        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(weibo) &&
                TextUtils.isEmpty(weixin) && TextUtils.isEmpty(website) && TextUtils.isEmpty(bbs) &&
                TextUtils.isEmpty(otherTwoValue)) {
            // This branch leaves out otherOneValue, so it matches only when that value is the
            // single filled one.
            contactState = 7;

        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(qqGroup) && TextUtils.isEmpty(weibo) &&
                TextUtils.isEmpty(weixin) && TextUtils.isEmpty(website) && TextUtils.isEmpty(otherOneValue) &&
                TextUtils.isEmpty(bbs)) {
            contactState = 8;

        } else {
            // Example: email and website both filled match no single-value branch and give 9.
            contactState = 9;
        }

        // Sets the summary row's look once from the state; case 9 leaves the row as it was laid
        // out.
        switch (contactState) {
            case 0:
                summaryItem.setVisibility(View.GONE);
                break;
            case 1:
                // Cases 1 to 8 each copy the one row that holds the single filled value.
                summaryItem.copy(emailItem);
                break;
            case 9:
                break;
            case 2:
                summaryItem.copy(weiboItem);
                break;
            case 3:
                summaryItem.copy(qqGroupItem);
                // Only the QQ-group case hides the arrow on the copied summary row.
                summaryItem.setArrowVisibility(View.INVISIBLE);
                break;
            case 4:
                summaryItem.copy(websiteItem);
                break;
            case 5:
                summaryItem.copy(weixinItem);
                break;
            case 6:
                summaryItem.copy(bbsItem);
                break;
            case 7:
                summaryItem.copy(otherOneItem);
                break;
            case 8:
                summaryItem.copy(otherTwoItem);
                break;
        }

        // The listener reads contactState when it is tapped, so it acts on the value computed in
        // the latest init call.
        summaryItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ab_tablet_land flag chooses the spoken text: either the item-count message
                // with its num placeholder replaced, or the plain contacts label. Example: three
                // visible rows turn num into 3.
                boolean isCvaa = activity.getResources().getBoolean(R.bool.ab_tablet_land);
                String cvaaTtsContent = "";
                if (isCvaa) {
                    cvaaTtsContent = activity.getResources().getString(R.string.ab_cvaa_show_items).replace("num", String.valueOf(countVisibleItems()));
                } else {
                    cvaaTtsContent = activity.getResources().getString(R.string.ab_contacts);
                }
                // Speech is sent before the click is forwarded, in every state including 0.
                talkbackHelper.say(cvaaTtsContent);
                switch (contactState) {
                    case 0:
                        break;
                    case 3:
                        qqGroupItem.performClick();
                        break;
                    case 1:
                        emailItem.performClick();
                        break;
                    case 9:
                        // Several filled values have no single target, so the activity shows list
                        // 1 instead.
                        activity.displayList(1);
                        break;
                    case 2:
                        weiboItem.performClick();
                        break;
                    case 4:
                        websiteItem.performClick();
                        break;
                    case 5:
                        weixinItem.performClick();
                        break;
                    case 6:
                        bbsItem.performClick();
                        break;
                    case 7:
                        otherOneItem.performClick();
                        break;
                    case 8:
                        otherTwoItem.performClick();
                        break;
                }
            }
        });
    }

    @Override
    public void resume() {

    }

    public int countVisibleItems() {
        // summaryItem is left out, so the count covers only the eight contact rows and ranges from
        // 0 to 8.
        ListItemView[] listItemViews = {qqGroupItem, weiboItem, emailItem, websiteItem, weixinItem, bbsItem, otherOneItem, otherTwoItem};
        int num = 0;
        for (ListItemView listItemViewtemp : listItemViews) {
            if (listItemViewtemp.getVisibility() == View.VISIBLE) {
                num++;
            }
        }
        return num;
    }
}
