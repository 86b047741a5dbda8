package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.template.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * ContentHandler implementation for handling cgi content type.
 **/
public class ContentHandler_CGI implements ContentHandler
{
  protected static final String TXT_HTML = "text/html";
  protected static final String TXT_XML = "text/xml";

  String cType = TXT_HTML;

  public Values getInputValues(InputStream is, InvokeState state)
    throws IOException
  {
    // the input values must come from an actual service signature
    CGIBinCoder coder = new CGIBinCoder();
    Values inputs = coder.decode(is, state.getService(),
                                 state.getContentEncoding());
    InvokeState invokeState = InvokeState.getCurrentState();
    
    // store the message bytes so that they can be logged with the input pipeline
    if(is != null) {
      // Raw bytes are kept only when a stream was read, for logging alongside the input pipeline.
      invokeState.setPrivateData("$msgBytesIn", coder.getDataBytes());
    }
    return inputs;
  }

  public void putOutputValues(OutputStream os, Values out, InvokeState state)
    throws IOException
  {
    // by default use a CGIBinCoder
    CGIBinCoder cgiCoder = new CGIBinCoder();
    String prop = Config.getProperty("watt.server.cgi.unicode");
    boolean unicode = Boolean.valueOf(prop).booleanValue();
    cgiCoder.setUnicodeOut(unicode);
    Object o = cgiCoder; // a Reporter or XMLCoder may be substituted later

    // if there is a template to apply or the template type is XML, a Reporter or XMLCoder should be used
    BaseService service = (BaseService) state.getService();
    if (service != null)
    {
      // set cgi to filter out any nulls
      cgiCoder.setFilter();
      
      Package pkg = (Package) service.getPackage();
      PackageStore pkgstore = pkg.getStore();
      // See if user specified alternate template based on content type
      String tmplType =  service.getTemplateType();
      if ( tmplType == null )
        tmplType = "html"; // default is html
      // See if alternate was specified with $template in pipeline
      String tmplName = out != null ?  out.getString("$template") : null;
      // check service if got no alternate or no value was specified
      if (tmplName == null)
        tmplName = service.getTemplate();
      
      if (tmplName != null)
      {
        // first check for a language specific template
        File tmplDir = pkgstore.getTemplateDir();
        File tmpl = getTemplateFile( service, tmplName, state.getLocale() );
        
        // The template is used only if its canonical path lies inside the package template
        // directory or its locale directory, so names with ".." cannot reach other files.
        if (tmpl.exists()
            && (isInDirectory(tmplDir, tmpl)
                || isInDirectory(pkgstore.getTemplateDir(state.getLocale()), tmpl)))
        {
          // create a reporter for the services template
          String tmplEncoding = service.getTemplateEncoding();
          Reporter r = new Reporter(tmpl.getName(), tmplEncoding, tmplDir, state.getLocale());
          r.setNamespace(Namespace.current());
          // set reporter to filter out any nulls
          if (service.getAclGroup().equals("Anonymous")){
            r.setFilter();
          }
          o = r; // substitute reporter for default CGIBinCoder
        }
        // set cType based on user's specification
        cType = MimeTypes.getTypeFromExtension(tmplType);
      }
      else if ((tmplType != null) && (tmplType.equalsIgnoreCase("XML")))
      {
          // if content type is XML, set cType and use an XMLCoder
          o = new XMLCoder(true);
          cType = TXT_XML;
      }
    }
    ((Coder) o).encode(os, out);
  }

  private static boolean isInDirectory(File dir, File file)
    throws IOException
  {
    if (dir == null)
      return false;
    String base = dir.getCanonicalPath();
    // The trailing separator stops a sibling like "templatesX" from passing the prefix check for
    // "templates".
    if (!base.endsWith(File.separator))
      base = base + File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  public String getContentType()
  {
    // Reset on every call so a value left by an earlier putOutputValues on this handler does not
    // leak.
    cType = TXT_HTML;
    InvokeState state = InvokeState.getCurrentState();
    if ( state != null ) 
    {
      BaseService service = (BaseService) state.getService();
      if (service != null)
      {
        String tmplType =  service.getTemplateType();
        if ( tmplType != null )
          cType = MimeTypes.getTypeFromExtension(tmplType);
      }
    } 
    return cType;
  }

  /**
   * get the template file for the specified service 
   *
   * @param service BaseService for which the template is used
   * @param tmplName user's template specification
   * @param locale locale object to be used in determining the locale specific template
   **/
  public static File getTemplateFile(BaseService service, String tmplName, java.util.Locale locale)
  {
    Package pkg = (Package) service.getPackage();
    PackageStore pkgstore = pkg.getStore();
    // See if user specified alternate template based on content type
    String tmplType =  service.getTemplateType();
    if ( tmplType == null )
      tmplType = "html"; // default is html
    
    File tmpl;
    File tmplDir = pkgstore.getTemplateDir(locale);
    // A name already ending in the type is used as is; otherwise the type becomes its extension,
    // e.g. "page" with html gives "page.html".
    if (tmplName.endsWith(tmplType))
    {
      tmpl = new File(tmplDir, tmplName);
    } 
    else 
    {
      tmpl = new File(tmplDir, tmplName + "." + tmplType);
    }

    // Falls back to the package's default template directory when no locale-specific file exists;
    // the result may still not exist.
    if (!tmpl.exists())
    {
      tmplDir = pkgstore.getTemplateDir();
      if (tmplName.endsWith(tmplType))
      {
        tmpl = new File(tmplDir, tmplName);
      } 
      else 
      {
        tmpl = new File(tmplDir, tmplName + "." + tmplType);
      }
    }
    
    return tmpl;
  }

}
