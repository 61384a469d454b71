/*
 * Serializable record that pairs a raw contact id with two checksum strings, serverAdler and
 * clientAdler. The static factory fills all three public fields in one call.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model;

import java.io.Serializable;

public class AdlerChecksum implements Serializable{

	
    public Integer rawContactId;
    public String serverAdler;
    public String clientAdler;
    
    public AdlerChecksum(){
    	
    }
    
    public static AdlerChecksum create(Integer rawContactId,String serverAdler,String clientAdler){
    	AdlerChecksum cportrait = new AdlerChecksum();
    	cportrait.rawContactId = rawContactId;
    	cportrait.serverAdler = serverAdler;
    	cportrait.clientAdler = clientAdler;
    	return cportrait;
    }
	
}
