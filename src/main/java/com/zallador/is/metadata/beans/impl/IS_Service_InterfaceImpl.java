/*
 * Keeps each binding of a service interface as one string of four URL-encoded fields joined by
 * "#", and turns those strings back into BindingInfo objects. The add, reset and parse methods all
 * act on the interface passed in, not on this instance. Encoding turns any "#" inside a name into
 * "%23", so splitting on "#" stays unambiguous.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Service_Interface;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class IS_Service_InterfaceImpl extends ServiceImpl implements IS_Service_Interface {
    /**
     * Holds the encoded "#"-joined strings; it is null until set.
     */
    Collection<String> BindingInfo;

    /**
     * Example: connector "a b", operation "op#1", binding "B" and port type "P" give
     * "a+b#op%231#B#P", with fields in the order the parser reads them back.
     */
    public void addBindingInfoProperties(IS_Service_Interface inter, BindingInfo bindingInfo) throws Exception {
        StringBuffer binding = new StringBuffer();
        String str = URLEncoder.encode(bindingInfo.getConnectorName(), "UTF-8");
        binding.append(str);
        str = URLEncoder.encode(bindingInfo.getOperationName(), "UTF-8");
        binding.append("#" + str);
        str = URLEncoder.encode(bindingInfo.getBindingName(), "UTF-8");
        binding.append("#" + str);
        str = URLEncoder.encode(bindingInfo.getPortTypeName(), "UTF-8");
        binding.append("#" + str);

        // Without a list yet, a new one is created; setBindingInfo runs in both cases so that a
        // new list gets stored.
        Collection<String> values = inter.getBindingInfo();
        if (values == null) {
            values = new ArrayList<String>();
        }
        values.add(binding.toString());
        inter.setBindingInfo(values);

    }

    public void resetBindingInfoProperties(IS_Service_Interface inter) {
        Collection<String> reset = new ArrayList<>();
        inter.setBindingInfo(reset);
    }

    public Collection<BindingInfo> getBindingInfoProperties(IS_Service_Interface inter) throws Exception {
        Collection<String> values = inter.getBindingInfo();
        // A null list gives null, while an empty list gives an empty collection, so callers must
        // handle both.
        if (values == null) return null;
        Collection<BindingInfo> bindings = new ArrayList<BindingInfo>();
        for (String value : values) {
            // Each stored value has to hold at least four "#"-separated fields (empty ones
            // included), otherwise indexing fails; any fields after the fourth are ignored.
            String[] toks = value.split("#", -1);
            BindingInfo binding = new BindingInfo();
            binding.setConnectorName(URLDecoder.decode(toks[0], "UTF-8"));
            binding.setOperationName(URLDecoder.decode(toks[1], "UTF-8"));
            binding.setBindingName(URLDecoder.decode(toks[2], "UTF-8"));
            binding.setPortTypeName(URLDecoder.decode(toks[3], "UTF-8"));
            bindings.add(binding);
        }
        return bindings;
    }


    /**
     * Returns the property BindingInfo of this IS_Service_Interface.
     *
     * @return BindingInfo
     */
    public Collection<String> getBindingInfo() {
        return BindingInfo;
    }

    /**
     * Sets a new value for property BindingInfo of this IS_Service_Interface.
     *
     * @param bindingInfo
     */
    public void setBindingInfo(Collection<String> bindingInfo) {
        BindingInfo = bindingInfo;
    }
}
