/*
 * Holds a fixed set of value classes (the boxed primitives, BigDecimal, BigInteger, String and
 * QName) and reports whether a class lies outside that set. Matching is by exact Class equality,
 * so a subclass of BigDecimal is reported as outside the set.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.util.QName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;

class MutableTypes {

    HashSet _immutableTypes;

    MutableTypes() {
        _immutableTypes = new HashSet(12);
        _immutableTypes.add(BigDecimal.class);
        _immutableTypes.add(BigInteger.class);
        _immutableTypes.add(Boolean.class);
        _immutableTypes.add(Byte.class);
        _immutableTypes.add(Character.class);
        _immutableTypes.add(Double.class);
        _immutableTypes.add(Float.class);
        _immutableTypes.add(Integer.class);
        _immutableTypes.add(Long.class);
        _immutableTypes.add(Short.class);
        _immutableTypes.add(String.class);
        // QName is also immutable.
        _immutableTypes.add(QName.class);
    }

    boolean contains(Class clazz) {
       // Returns true when the class is not in the set: contains(String.class) is false, while
       // contains(java.util.Date.class) is true.
       return !_immutableTypes.contains(clazz); //return true if mutable type is found
    }
}
