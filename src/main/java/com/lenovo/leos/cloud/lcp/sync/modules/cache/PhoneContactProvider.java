/*
 * Narrows raw-contact and data queries to contacts stored on the phone in accounts not on an
 * exclusion list. The filter is built once into the static cachedWhere, which all instances share.
 * Every query and the active-contact selection combine their own clause with it. A probe query at
 * build time decides whether a SIM indicator clause is added.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.DbUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;

public class PhoneContactProvider extends RawContactDaoImpl {

	/**
	 * Static, so the first instance that builds it fixes the filter for every later instance.
	 */
	private static String cachedWhere = null;
	
	private Context context = ContextUtil.getContext();
	
	public PhoneContactProvider(){
		this(AppIdentity.getHostId());
	}
	
	public PhoneContactProvider(String hostId) {
		super(hostId);
		assert(context != null);
	}

	/**
	 * Probes both URIs with the indicate_phone_or_sim_contact column. If either query throws or
	 * returns null, the column is taken as absent and only the base filter is used; otherwise rows
	 * whose indicator is 1 or more are excluded. The cursors are closed before their nullness is
	 * checked, and nullness is all that is used.
	 */
	private synchronized void ensureWhereBuilt(){
		if(cachedWhere == null){
			Cursor simContactCursor = null;
			Cursor dataCursor = null;
			try {
				ContentResolver resolver = context.getContentResolver();
				simContactCursor = resolver.query(
						RAW_CONTACTS_URI,
						rawContactProjection," indicate_phone_or_sim_contact >= 1 ", null,
						null);
				dataCursor = resolver.query(DATA_URI,
						dataProjection," indicate_phone_or_sim_contact >= 1 ",
						null, null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DbUtil.closeCursors(simContactCursor, dataCursor);
			}
			StringBuilder wherePhone = new StringBuilder();
			StringBuilder baseBuild = buildBaseWhere();
			if (simContactCursor != null && dataCursor != null) {
				wherePhone
				.append("(").append(baseBuild.toString()).append(")")
						.append(" and (indicate_phone_or_sim_contact is null "
								+ "or indicate_phone_or_sim_contact < 1)");
			} else {
				wherePhone.append(baseBuild.toString());
			}
			cachedWhere = wherePhone.toString();
			LogUtil2
					.logDebug("deleteContact","checkAndBuildMTKWhere wherePhone:"+ cachedWhere);
		}
	}

    /**
     * With excluded "sim,com.google" the result is "account_type is null or ( 1 = 1 and
     * lower(account_type) not like '%sim%' and lower(account_type) not like '%com.google%' )".
     * Blank entries are skipped, and an empty or all-blank list gives " 1 = 1"; entries are
     * trimmed only for that blank check.
     */
    public static StringBuilder buildBaseWhere() {
        final String accountType = RawContacts.ACCOUNT_TYPE;
        final String excluded = Prefs.getString("CONTACT_SYNC_EXCLUDABLE_ACCOUNTS2", "sim,com.google,com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo");

		String accountsWhere = null;
		if (!TextUtils.isEmpty(excluded)) {
			final String[] accounts = excluded.split(",");
			for (String account : accounts) {
				if(!TextUtils.isEmpty(account.trim())){
					if(TextUtils.isEmpty(accountsWhere)){
						accountsWhere = " 1 = 1 ";
					}
					accountsWhere += " and lower(" + accountType+ ") not like '%" + account + "%'";
				}
			}
		}
		
        final StringBuilder baseBuild = new StringBuilder();
        if(TextUtils.isEmpty(accountsWhere)){
            baseBuild.append(" 1 = 1");
        }else{
            baseBuild.append(accountType)
                    .append(" is null ").append(" or ")
                    .append(" ( ").append(accountsWhere).append(" ) ");
        }
		
		return baseBuild;
	}
	
	@Override
	protected Cursor queryRawContacts(Context context,String where,String[] selectionArgs,String orderBy) {
		where = buildWhere(where);
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(RAW_CONTACTS_URI, rawContactProjection, where, selectionArgs, orderBy);
	}
	
	/**
	 * Builds the filter first if needed, then wraps both parts in parentheses as "(x) and
	 * (filter)" so that an or in either part stays inside it.
	 */
	private String buildWhere(String where){
		ensureWhereBuilt();
		if(!TextUtils.isEmpty(where)){
			where = "("+where+") and ("+cachedWhere+")";
		}else{
			where = cachedWhere;
		}
		return where;
	}
	
	@Override
	protected Cursor queryData(String where,String[] selectionArgs,String orderBy) {
		where = buildWhere(where);
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(DATA_URI, dataProjection, where, selectionArgs, orderBy);
	}
	
	@Override
	protected String getActiveRawContactSelection(){
		ensureWhereBuilt();
		return " " + RawContacts.DELETED + " = 0  and ("+cachedWhere+")";
	}
}
