package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.WSEndpoint;

/**
 * The web service endpoint aliases of the server, kept by its endpoint manager.
 */
public final class ws
{
    /**
     * Adds the endpoint alias given in its data form (alias, aliasType, description, executeACL,
     * transportInfo, messageInfo, messageAddressingProperties, reliableMessagingProperties), or
     * replaces the one named "oldAlias".
     */
    public static final void addEndpoint(IData pipeline) throws ServiceException
    {
        try {
            WSEndpoint e = new WSEndpoint(pipeline);
            // oldAlias is read straight from the pipeline, not from the WSEndpoint that was built
            // from it.
            WSEndpointManagerFacade.addEndpoint(e.getAliasName(), IDataUtil.getString(pipeline.getCursor(), "oldAlias"),
                    e.getDescription(), e.getAliasType(), e.getTransportInfo(), e.getMessageInfo(),
                    e.getMessageAddressingProperties(), e.getReliableMessagingConfiguration(), e.getExecuteACL());
        } catch (Exception e) {
            // Any failure, including a malformed endpoint form, is wrapped in a ServiceException.
            throw new ServiceException(e);
        }
    }
}
