/*
 * Builds a set-type IQ whose query element, in the given namespace, holds one item element per map
 * in the list. Each map entry becomes a child named by its key, with the value's toString as its
 * text.
 */
package com.gardavik.util.paser.iq;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class BaseHimArraySetIQ extends HimIQ{
	
	public BaseHimArraySetIQ (String nameSpace,List<Map<String,Object>> listParams) {
		this.setType(Type.SET);
		Element querySet = DocumentHelper.createElement(QName.get(
        		"query",nameSpace));  
		querySet = genElement(querySet,listParams);
		this.setChildElement(querySet);
	}
	
	public Element genElement(Element querySet,List<Map<String,Object>> listParams){
		Element eField = null;
		// A null list leaves the query with no items.
		if(listParams != null){
			int listSize = listParams.size();
			for (int i=0;i<listSize;i++) {
				Element item = DocumentHelper.createElement("item");
				Map<String,Object> mapParams = listParams.get(i);
				Object fieldValue = null;
				// Child order follows the map's own key iteration order.
				for(String field : mapParams.keySet()){
					fieldValue = mapParams.get(field);
					eField = DocumentHelper.createElement(field); 
					eField.setText(fieldValue.toString());
					item.add(eField);
				}
				querySet.add(item);
			}
		}
		return querySet;
	}

}
