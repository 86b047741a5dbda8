/*
 * Maps XML Schema built-in type local names to broker simple type codes. The table is filled once
 * in the constructor and read through get, which returns 66 for any name not in the table.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.lang.schema.W3CKeys;
import com.wm.util.Name;

import java.util.Hashtable;

class SimpleTypeRegistry implements W3CKeys {

  Hashtable _typeTable = new Hashtable(15);

  final static Name NAME_BOOLEAN = Name.create("boolean");
  final static Name NAME_FLOAT = Name.create("float");
  final static Name NAME_DOUBLE = Name.create("double");
  final static Name NAME_LONG = Name.create("long");
  final static Name NAME_U_INT = Name.create("unsignedInt");
  final static Name NAME_INT = Name.create("int");
  final static Name NAME_U_SHORT = Name.create("unsignedShort");
  final static Name NAME_SHORT = Name.create("short");
  final static Name NAME_U_BYTE = Name.create("unsignedByte");
  final static Name NAME_BYTE = Name.create("byte");
  final static Name NAME_RECUR_DURATION = Name.create("recurringDuration");
  final static Name NAME_DATETIME = Name.create("dateTime");
  final static Name NAME_TIME = Name.create("time");
  final static Name NAME_DATE = Name.create("date");
  final static Name NAME_TIME_INSTANT = Name.create("timeInstant");

  /**
   * Each unsigned type shares the code of the next wider signed type: unsignedInt maps to 8 like
   * long, unsignedShort to 4 like int, and unsignedByte to 2 like short.
   */
  SimpleTypeRegistry() {
		Short sDate = new Short((short) 40);
		Short sLong = new Short((short) 8);
		Short sInt = new Short((short) 4);
		Short sShort = new Short((short) 2);
    _typeTable.put(NAME_BOOLEAN, new Short((short) 33));
    _typeTable.put(NAME_FLOAT, new Short((short) 20));
    _typeTable.put(NAME_DOUBLE, new Short((short) 24));
    _typeTable.put(NAME_LONG, sLong);
    _typeTable.put(NAME_U_INT, sLong);
    _typeTable.put(NAME_INT, sInt);
    _typeTable.put(NAME_U_SHORT, sInt);
    _typeTable.put(NAME_SHORT, sShort);
    _typeTable.put(NAME_U_BYTE, sShort);
    _typeTable.put(NAME_BYTE, new Short((short) 1));
    // All five date and time names share code 40.
    _typeTable.put(NAME_RECUR_DURATION, sDate);
    _typeTable.put(NAME_DATETIME, sDate);
    _typeTable.put(NAME_TIME, sDate);
    _typeTable.put(NAME_DATE, sDate);
    _typeTable.put(NAME_TIME_INSTANT, sDate);

  }

  /**
   * Lookup is by Name key, so callers pass only the local name, as SimpleTypeMapper does with
   * getLocalName.
   */
  short get(Name typeName) {
    Object s = _typeTable.get(typeName);
    if( s != null ) {
      return ((Short)s).shortValue();
    } else {
      return 66;
    }
  }
}
