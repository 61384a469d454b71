/*
 * Event field whose value is a JSONObject holding year, month and day strings. readValue parses
 * the row's data1 text from several date forms into that object, and writeValue joins it back as
 * year-month-day. Labels come from typeIds, with OTHER as the default.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.lenovo.leos.cloud.lcp.util.FieldValues;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

import org.json.JSONObject;

public class Event extends ContactField{
	public static final ListBiMap<String, Integer> typeIds = new ListBiMap<String, Integer>();
	static {
	    typeIds.put("CUSTOM",             0);
		typeIds.put("ANNIVERSARY",

		1);
		typeIds.put("OTHER",
		2);
		typeIds.put("BIRTHDAY",
		3);
	}
	/**
	 * Kept per instance and used only to turn an epoch-millisecond number into yyyy-MM-dd text.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public Event(){
		this.mimeType = "EVENT";
	}
	@Override
	protected Integer parseTypeId(String label){
		return typeIds.get(label);
	}
	
	@Override
	protected String typeNameFor(int type){
		return typeIds.getKey(type);
	}
	
	@Override
	protected void writeValue(ContactData data){
		// A value that is not a JSONObject is first turned into JSON text by FieldValues.toJson
		// and then parsed. Failures are printed and leave data.value unset.
		Object rawValue = value;
		try {
			if(rawValue != null){
				JSONObject jsondate = null;
				if(value instanceof JSONObject){
					jsondate = (JSONObject)value;
				}else{
					jsondate = new JSONObject(FieldValues.toJson(value));
				}

				String year = jsondate.optString("year");
				String month = jsondate.optString("month");
				String day = jsondate.optString("day");
				// All three parts must be digits or empty, or else data.value stays unset. An
				// empty year is written as "-", so month 3 and day 7 with no year give "--3-7",
				// which readValue reads back as year "", month 3, day 7.
				if(TextUtils.isDigitsOnly(year)&&TextUtils.isDigitsOnly(month)&&TextUtils.isDigitsOnly(day)){
					data.value = (year.length() > 0 ? year : "-") + "-" + month + "-" + day;
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void readValue(ContactData data){
		try {
			String val = data.value;
			if(!TextUtils.isEmpty(val)){
				String[] dateArrary = null;
				if(TextUtils.isDigitsOnly(val))
				{
					Date dt = new Date((Long.parseLong(val)));
					dateArrary = dateFormat.format(dt).split("-");
				}
				if( -1 != val.indexOf('/')){
					dateArrary = val.split("/");
				}
				if(-1 != val.indexOf('-')){
					dateArrary = val.startsWith("--") ? val.substring(1).split("-") : val.split("-");
				}
				String year;
				String month;
				String day;
				if(dateArrary!= null &&dateArrary.length > 0){
					year = dateArrary[0];
					month  = dateArrary[1];
					day  = dateArrary[2];
					// A day longer than two characters is cut to its first two, so
					// "2001-05-17T00:00" gives the day "17".
					if (day.length() > 2){
						day = day.substring(0, 2);
					}
					JSONObject jsondate = new JSONObject();
					jsondate.put("day", day);
					jsondate.put("month", month);
					jsondate.put("year", year);
					value = jsondate;
				}
			}
		} catch (Exception e) {
			// Any parse failure is logged, and value keeps what it held before.
			LogUtil2.logWarning(e);
		}
		
	}
	@Override
	protected String defaultType(){
		return "OTHER";
	}
}
