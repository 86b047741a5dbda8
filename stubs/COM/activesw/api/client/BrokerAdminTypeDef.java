package COM.activesw.api.client;

import java.util.LinkedHashMap;

/**
 * Stand-in for the Broker client library's BrokerAdminTypeDef: the definition of an event type or
 * of one of its fields. A struct (type 130) or event type holds named fields; a sequence (type
 * 129) holds its element definition. Field paths join struct members with "." and step into
 * sequence elements with "[]", e.g. "items[].id".
 */
public class BrokerAdminTypeDef {

    /** Field type of a sequence. */
    static final short SEQUENCE = 129;
    /** Field type of a struct; event types are structs too. */
    static final short STRUCT = 130;

    private short type;
    private String typeName;
    private String description;
    private int timeToLive;
    private int storageType = 2;
    private int validationType;
    private final LinkedHashMap<String, BrokerAdminTypeDef> fields = new LinkedHashMap<String, BrokerAdminTypeDef>();
    private BrokerAdminTypeDef element;

    public BrokerAdminTypeDef(short type) throws BrokerException {
        if (type < 0) {
            throw new BrokerException("Invalid field type " + type);
        }
        this.type = type;
    }

    /** Definition of the event type with the given name. */
    public BrokerAdminTypeDef(String typeName) throws BrokerException {
        BrokerPacked.validateEventTypeName(typeName);
        this.type = STRUCT;
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getDescription() {
        return description;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public int getStorageType() {
        return storageType;
    }

    public int getValidationType() {
        return validationType;
    }

    public short getFieldType(String fieldName) throws BrokerException {
        return resolve(fieldName).type;
    }

    /** Names of the members of the struct at the given path; "" or null means the top level. */
    public String[] getFieldNames(String structPath) throws BrokerException {
        BrokerAdminTypeDef def = (structPath == null || structPath.length() == 0) ? this : resolve(structPath);
        if (def.type != STRUCT) {
            throw new BrokerFieldNotFoundException("Field is not a struct: " + structPath);
        }
        return def.fields.keySet().toArray(new String[0]);
    }

    /**
     * Sets a field; each trailing "[]" on the last name makes it one more sequence level around
     * def, e.g. "names[][]" is a sequence of sequences of def.
     */
    public void setFieldDef(String fieldName, BrokerAdminTypeDef def) throws BrokerException {
        if (fieldName == null || fieldName.length() == 0 || def == null) {
            throw new BrokerException("Field name and definition are required");
        }
        int dot = fieldName.lastIndexOf('.');
        BrokerAdminTypeDef parent = dot < 0 ? this : resolve(fieldName.substring(0, dot));
        if (parent.type != STRUCT) {
            throw new BrokerException("Field is not a struct: " + fieldName.substring(0, dot));
        }
        String name = fieldName.substring(dot + 1);
        BrokerAdminTypeDef value = def;
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2);
            BrokerAdminTypeDef seq = new BrokerAdminTypeDef(SEQUENCE);
            seq.element = value;
            value = seq;
        }
        if (name.length() == 0) {
            throw new BrokerException("Invalid field name: " + fieldName);
        }
        parent.fields.put(name, value);
    }

    private BrokerAdminTypeDef resolve(String path) throws BrokerException {
        if (path == null || path.length() == 0) {
            throw new BrokerFieldNotFoundException("No field name given");
        }
        BrokerAdminTypeDef def = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i];
            int seqs = 0;
            while (name.endsWith("[]")) {
                name = name.substring(0, name.length() - 2);
                seqs++;
            }
            def = def.fields.get(name);
            for (int s = 0; def != null && s < seqs; s++) {
                def = def.type == SEQUENCE ? def.element : null;
            }
            if (def == null) {
                throw new BrokerFieldNotFoundException("No such field: " + path);
            }
        }
        return def;
    }
}
