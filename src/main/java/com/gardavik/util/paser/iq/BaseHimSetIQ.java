/*
 * Builds a set-type IQ whose query element, in the given namespace, holds one child per map entry,
 * named by the key and carrying the value's toString as its text.
 */
package com.gardavik.util.paser.iq;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class BaseHimSetIQ extends HimIQ{
	
	public BaseHimSetIQ(String nameSpace,Map<String,Object> mapParams){
		this.setType(Type.SET);
		Element querySet = DocumentHelper.createElement(QName.get(
        		"query",nameSpace));  
		querySet = genElement(querySet,mapParams);
		this.setChildElement(querySet);
	}
	
	public Element genElement(Element querySet,Map<String,Object> mapParams){
		Element eField = null;
		// A null map leaves the query with no children.
		if(mapParams != null){
			Object fieldValue = null;
			for(String field : mapParams.keySet()){
				 fieldValue = mapParams.get(field);
				 eField = DocumentHelper.createElement(field); 
				 eField.setText(fieldValue.toString());
				 querySet.add(eField);
			}
		}
		return querySet;
	}
}
