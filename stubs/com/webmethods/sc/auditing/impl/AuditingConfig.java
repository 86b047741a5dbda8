package com.webmethods.sc.auditing.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.webmethods.sc.auditing.api.config.IWmAuditingConfig;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueProvider;
import com.webmethods.sc.auditing.api.config.IWmRolloverConfig;

/**
 * Stand-in for the auditing framework's configuration: the model of AuditConfig.xml,
 * read from and written to the file, with its destinations, queues and loggers.
 */
public class AuditingConfig implements IWmAuditingConfig
{
    static final int DEFAULT_MAX_SIZE = 100000;

    private String serverId;
    private int defaultMaxSize = DEFAULT_MAX_SIZE;
    private long readTimeout = 1000;
    private final List<IWmDestinationConfig> destinations = new ArrayList<IWmDestinationConfig>();
    private final List<IWmQueueConfig> queues = new ArrayList<IWmQueueConfig>();
    private final List<IWmLoggerConfig> loggers = new ArrayList<IWmLoggerConfig>();

    public synchronized String getServerId()
    {
        return serverId;
    }

    public synchronized void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public synchronized int getDefaultMaxSize()
    {
        return defaultMaxSize;
    }

    public synchronized IWmDestinationConfig[] getDestinations()
    {
        return destinations.toArray(new IWmDestinationConfig[0]);
    }

    public synchronized IWmQueueConfig[] getQueues()
    {
        return queues.toArray(new IWmQueueConfig[0]);
    }

    public synchronized IWmLoggerConfig[] getLoggers()
    {
        return loggers.toArray(new IWmLoggerConfig[0]);
    }

    public synchronized void addDestination(IWmDestinationConfig destination)
    {
        if (destination != null) {
            removeNamed(destinations, destination.getName());
            destinations.add(destination);
        }
    }

    public synchronized void addQueue(IWmQueueConfig queue)
    {
        if (queue != null) {
            for (int i = 0; i < queues.size(); i++) {
                if (queues.get(i).getName().equals(queue.getName())) {
                    queues.remove(i--);
                }
            }
            queues.add(queue);
        }
    }

    public synchronized void addLogger(IWmLoggerConfig logger)
    {
        if (logger != null) {
            for (int i = 0; i < loggers.size(); i++) {
                if (loggers.get(i).getName().equals(logger.getName())) {
                    loggers.remove(i--);
                }
            }
            loggers.add(logger);
        }
    }

    public synchronized void deleteLogger(IWmLoggerConfig logger)
    {
        if (logger != null && !loggers.remove(logger)) {
            for (int i = 0; i < loggers.size(); i++) {
                if (loggers.get(i).getName().equals(logger.getName())) {
                    loggers.remove(i--);
                }
            }
        }
    }

    private static void removeNamed(List<IWmDestinationConfig> list, String name)
    {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(name)) {
                list.remove(i--);
            }
        }
    }

    long getReadTimeout()
    {
        return readTimeout;
    }

    IWmDestinationConfig getDestination(String name)
    {
        for (IWmDestinationConfig d : getDestinations()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    IWmQueueConfig getQueue(String name)
    {
        for (IWmQueueConfig q : getQueues()) {
            if (q.getName().equals(name)) {
                return q;
            }
        }
        return null;
    }

    /** Two configurations are equal when they write the same XML. */
    public boolean equals(Object o)
    {
        return o instanceof AuditingConfig && toXml().equals(((AuditingConfig) o).toXml());
    }

    public int hashCode()
    {
        return toXml().hashCode();
    }

    // ---- XML ----

    static AuditingConfig read(File file) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    static AuditingConfig read(InputStream in) throws IOException
    {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot parse auditing configuration: " + e.getMessage(), e);
        }
        AuditingConfig cfg = new AuditingConfig();
        Element root = doc.getDocumentElement();
        cfg.serverId = text(root, "server-id");
        Element dests = child(root, "logDestinations");
        if (dests != null) {
            for (Element e : children(dests, "logDestination")) {
                DestinationConfig d = new DestinationConfig();
                d.setName(text(e, "name"));
                d.setUri(text(e, "uri"));
                d.setTSTimeZone(text(e, "tstimezone"));
                List<IWmRolloverConfig> rolls = new ArrayList<IWmRolloverConfig>();
                for (Element r : children(e, "rollover")) {
                    RolloverConfig rc = new RolloverConfig();
                    String freq = r.getAttribute("frequency");
                    if (freq.length() > 0) {
                        rc.setFrequency(IWmRolloverConfig.RolloverFreq.valueOf(freq.toUpperCase()));
                    }
                    String th = r.getAttribute("threshold");
                    if (th.length() > 0) {
                        rc.setThreshold(Long.parseLong(th.trim()));
                    }
                    rolls.add(rc);
                }
                if (!rolls.isEmpty()) {
                    d.setRolloverConfig(rolls.toArray(new IWmRolloverConfig[0]));
                }
                cfg.destinations.add(d);
            }
        }
        Element qs = child(root, "queues");
        if (qs != null) {
            String dms = text(qs, "default-max-size");
            if (dms != null) {
                cfg.defaultMaxSize = Integer.parseInt(dms);
            }
            String rt = text(qs, "read-timeout-millisecs");
            if (rt != null) {
                cfg.readTimeout = Long.parseLong(rt);
            }
            for (Element e : children(qs, "queue")) {
                QueueConfig q = new QueueConfig();
                q.setName(text(e, "name"));
                String type = text(e, "type");
                q.setType("guaranteed".equalsIgnoreCase(type) ? IWmQueueConfig.QueueType.GUARANTEED
                        : IWmQueueConfig.QueueType.VOLATILE);
                q.setDestination(text(e, "destination"));
                String v = text(e, "max-size");
                if (v != null) {
                    q.setMaxSize(Integer.parseInt(v));
                }
                v = text(e, "num-retries");
                if (v != null) {
                    q.setRetries(Integer.parseInt(v));
                }
                v = text(e, "backoff-millisecs");
                if (v != null) {
                    q.setBackoff(Long.parseLong(v));
                }
                Element p = child(e, "provider");
                if (p != null) {
                    String readers = p.getAttribute("readers");
                    q.setProvider(new QueueProvider(
                            IWmQueueProvider.QueueProviderType.valueOf(p.getAttribute("type").toUpperCase()),
                            p.getAttribute("uri").length() > 0 ? p.getAttribute("uri") : null,
                            readers.length() > 0 ? Integer.parseInt(readers) : 1));
                }
                cfg.queues.add(q);
            }
        }
        Element ls = child(root, "loggers");
        if (ls != null) {
            for (Element e : children(ls, "logger")) {
                LoggerConfig l = new LoggerConfig();
                l.setName(text(e, "name"));
                l.setQueue(text(e, "queue"));
                l.setDestination(text(e, "destination"));
                l.setValidate("true".equalsIgnoreCase(text(e, "validate")));
                cfg.loggers.add(l);
            }
        }
        return cfg;
    }

    static AuditingConfig copy(IWmAuditingConfig config)
    {
        AuditingConfig c = config instanceof AuditingConfig ? (AuditingConfig) config : null;
        if (c == null) {
            c = new AuditingConfig();
            c.serverId = config.getServerId();
            c.defaultMaxSize = config.getDefaultMaxSize();
            for (IWmDestinationConfig d : config.getDestinations()) {
                c.addDestination(d);
            }
            for (IWmQueueConfig q : config.getQueues()) {
                c.addQueue(q);
            }
            for (IWmLoggerConfig l : config.getLoggers()) {
                c.addLogger(l);
            }
        }
        try {
            return read(new ByteArrayInputStream(c.toXml().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void write(File file) throws IOException
    {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(toXml().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
        }
    }

    synchronized String toXml()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<auditingConfig>\n\n");
        if (serverId != null) {
            sb.append("<server-id>").append(esc(serverId)).append("</server-id>\n\n");
        }
        sb.append("  <logDestinations>\n");
        for (IWmDestinationConfig d : destinations) {
            sb.append("    <logDestination>\n");
            tag(sb, "      ", "name", d.getName());
            tag(sb, "      ", "uri", d.getUri());
            IWmRolloverConfig[] rolls = d.getRolloverConfig();
            if (rolls != null) {
                for (IWmRolloverConfig r : rolls) {
                    sb.append("      <rollover frequency=\"")
                            .append(r.getFrequency().name().toLowerCase()).append("\" threshold=\"")
                            .append(r.getThreshold()).append("\"/>\n");
                }
            }
            tag(sb, "      ", "tstimezone", d.getTSTimeZone());
            sb.append("    </logDestination>\n");
        }
        sb.append("  </logDestinations>\n\n  <queues>\n");
        tag(sb, "    ", "default-max-size", String.valueOf(defaultMaxSize));
        tag(sb, "    ", "read-timeout-millisecs", String.valueOf(readTimeout));
        for (IWmQueueConfig q : queues) {
            sb.append("    <queue>\n");
            tag(sb, "      ", "name", q.getName());
            tag(sb, "      ", "type", q.isGuaranteed() ? "guaranteed" : "volatile");
            tag(sb, "      ", "destination", q.getDestination());
            if (q.getMaxSize() != 0) {
                tag(sb, "      ", "max-size", String.valueOf(q.getMaxSize()));
            }
            tag(sb, "      ", "num-retries", String.valueOf(q.getRetries()));
            tag(sb, "      ", "backoff-millisecs", String.valueOf(q.getBackoff()));
            IWmQueueProvider p = q.getProvider();
            if (p != null && p.getProviderType() != null) {
                sb.append("      <provider type=\"").append(p.getProviderType().name().toLowerCase()).append('"');
                if (p.getURI() != null) {
                    sb.append(" uri=\"").append(esc(p.getURI())).append('"');
                }
                sb.append(" readers=\"").append(p.getNumReaderThreads()).append("\"/>\n");
            }
            sb.append("    </queue>\n");
        }
        sb.append("  </queues>\n\n  <loggers>\n");
        for (IWmLoggerConfig l : loggers) {
            sb.append("    <logger>\n");
            tag(sb, "      ", "name", l.getName());
            tag(sb, "      ", "queue", l.getQueue());
            tag(sb, "      ", "destination", l.getDestination());
            tag(sb, "      ", "validate", String.valueOf(l.getValidate()));
            sb.append("    </logger>\n");
        }
        sb.append("  </loggers>\n\n</auditingConfig>\n");
        return sb.toString();
    }

    private static void tag(StringBuilder sb, String indent, String name, String value)
    {
        if (value != null) {
            sb.append(indent).append('<').append(name).append('>').append(esc(value)).append("</").append(name)
                    .append(">\n");
        }
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element child(Element parent, String name)
    {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> l = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                l.add((Element) n);
            }
        }
        return l;
    }

    private static String text(Element parent, String name)
    {
        Element e = child(parent, name);
        if (e == null) {
            return null;
        }
        String t = e.getTextContent().trim();
        return t.length() == 0 ? null : t;
    }

    // ---- the parts ----

    static class DestinationConfig implements IWmDestinationConfig
    {
        private String name;
        private String uri;
        private String tsTimeZone;
        private IWmRolloverConfig[] rollover;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getUri()
        {
            return uri;
        }

        public void setUri(String uri)
        {
            this.uri = uri;
        }

        public String getUriPath()
        {
            if (uri == null) {
                return null;
            }
            if (uri.startsWith("dir:")) {
                return uri.substring(4).replace("%20", " ");
            }
            if (uri.startsWith("file:")) {
                try {
                    return new File(new java.net.URI(uri)).getPath();
                } catch (Exception e) {
                    String p = uri.substring(5);
                    while (p.startsWith("//")) {
                        p = p.substring(1);
                    }
                    return p.replace("%20", " ");
                }
            }
            return null;
        }

        public boolean isFile()
        {
            return uri != null && uri.startsWith("file:");
        }

        public boolean isDirectory()
        {
            return uri != null && uri.startsWith("dir:");
        }

        public boolean isDataSource()
        {
            return uri != null && uri.startsWith("java:");
        }

        public String getTSTimeZone()
        {
            return tsTimeZone;
        }

        public void setTSTimeZone(String timeZone)
        {
            this.tsTimeZone = timeZone;
        }

        public IWmRolloverConfig[] getRolloverConfig()
        {
            return rollover;
        }

        public void setRolloverConfig(IWmRolloverConfig[] rollover)
        {
            this.rollover = rollover;
        }
    }

    static class RolloverConfig implements IWmRolloverConfig
    {
        private RolloverFreq frequency = RolloverFreq.DAILY;
        private long threshold;

        public RolloverFreq getFrequency()
        {
            return frequency;
        }

        public void setFrequency(RolloverFreq frequency)
        {
            this.frequency = frequency;
        }

        public long getThreshold()
        {
            return threshold;
        }

        public void setThreshold(long threshold)
        {
            this.threshold = threshold;
        }
    }

    static class LoggerConfig implements IWmLoggerConfig
    {
        private String name;
        private String queue;
        private String destination;
        private boolean validate;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getQueue()
        {
            return queue;
        }

        public void setQueue(String queue)
        {
            this.queue = queue;
        }

        public String getDestination()
        {
            return destination;
        }

        public void setDestination(String destination)
        {
            this.destination = destination;
        }

        public boolean getValidate()
        {
            return validate;
        }

        public void setValidate(boolean validate)
        {
            this.validate = validate;
        }

        public boolean isAsynchronous()
        {
            return destination == null || destination.length() == 0;
        }

        public boolean isComposite()
        {
            return !isAsynchronous() && queue != null && queue.length() > 0;
        }
    }

    static class QueueConfig implements IWmQueueConfig
    {
        private String name;
        private QueueType type = QueueType.VOLATILE;
        private String destination;
        private int maxSize;
        private int retries;
        private long backoff;
        private IWmQueueProvider provider;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public QueueType getType()
        {
            return type;
        }

        public void setType(QueueType type)
        {
            this.type = type;
        }

        public boolean isGuaranteed()
        {
            return type == QueueType.GUARANTEED;
        }

        public String getDestination()
        {
            return destination;
        }

        public void setDestination(String destination)
        {
            this.destination = destination;
        }

        public int getMaxSize()
        {
            return maxSize;
        }

        public void setMaxSize(int maxSize)
        {
            this.maxSize = maxSize;
        }

        public int getRetries()
        {
            return retries;
        }

        public void setRetries(int retries)
        {
            this.retries = retries;
        }

        public long getBackoff()
        {
            return backoff;
        }

        public void setBackoff(long backoff)
        {
            this.backoff = backoff;
        }

        public IWmQueueProvider getProvider()
        {
            return provider;
        }

        public void setProvider(IWmQueueProvider provider)
        {
            this.provider = provider;
        }
    }

    static class QueueProvider implements IWmQueueProvider
    {
        private final QueueProviderType type;
        private final String uri;
        private int readers;

        QueueProvider(QueueProviderType type, String uri, int readers)
        {
            this.type = type;
            this.uri = uri;
            this.readers = readers < 1 ? 1 : readers;
        }

        public QueueProviderType getProviderType()
        {
            return type;
        }

        public String getURI()
        {
            return uri;
        }

        public int getNumReaderThreads()
        {
            return readers;
        }

        public void setNumReaderThreads(int numReaderThreads)
        {
            this.readers = numReaderThreads < 1 ? 1 : numReaderThreads;
        }
    }
}
