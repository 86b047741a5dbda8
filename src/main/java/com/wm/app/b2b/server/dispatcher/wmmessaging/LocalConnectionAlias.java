/*
 * Connection alias that is always treated as enabled and connected. Its start and stop methods do
 * nothing, setEnabled is ignored and canStart is false, so it is never started or stopped. It
 * keeps BrokerConnectionAlias's data loading, but exports only the name, description, enabled
 * flag, type, display type and system-generated flag.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class LocalConnectionAlias extends BrokerConnectionAlias {
    public LocalConnectionAlias(IData data) throws Exception {
        super(data);
    }

    public ConnectionAlias.TYPE getType() {
        return TYPE.LOCAL;
    }

    public boolean isConnected() {
        return true;
    }

    public boolean canStart() {
        return false;
    }

    protected void startConnection() throws Exception {
    }

    protected void stopConnection() {
    }

    /**
     * Returns false here, while getCSQCount still defers to BrokerConnectionAlias.
     */
    public boolean useCSQ() {
        return false;
    }

    public void updateFromData(IData data) throws MessagingSubsystemException {
        this.setFromData(data);
    }

    public void setFromData(IData data) throws MessagingSubsystemException {
        super.setFromData(data);
    }

    /**
     * includeRuntimeData is ignored, and "enabled" is always "true" because isEnabled is fixed.
     */
    public IData getAsData(boolean includeRuntimeData) {
        IData data = IDataFactory.create();
        IDataCursor cr = data.getCursor();
        IDataUtil.put(cr, "aliasName", this._name);
        IDataUtil.put(cr, "description", this._description);
        IDataUtil.put(cr, "enabled", String.valueOf(this.isEnabled()));
        IDataUtil.put(cr, "type", this.getType().name());
        IDataUtil.put(cr, "aliasTypeDisplay", this.getType().toString());
        IDataUtil.put(cr, "systemGenerated", String.valueOf(this._systemGenerated));
        cr.destroy();
        return data;
    }

    public void setEnabled(boolean enabled) {
    }

    public boolean isEnabled() {
        return true;
    }

    public long getCSQCount() {
        return super.getCSQCount();
    }
}
