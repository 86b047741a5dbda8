/*
 * Holds the attribute values of one XML schema registry entry as a plain bean over
 * RegistryEntryImpl. Every getter returns its field as stored, and every setter overwrites it with
 * the argument, null included. There is no validation, copying or link between fields, so calls
 * may come in any order.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.XMLSchema;

import java.util.Collection;

public class XMLSchemaImpl extends RegistryEntryImpl implements XMLSchema {

	private String Namespace;
	private String VCSLocation;
	private Collection<String> DocumentationURL;
	private String SchemaDomain;
	private String Digest;
	private String HasURI;
	/**
	 * Boolean wrapper that is null before any set, so callers unboxing it to boolean get a
	 * NullPointerException until a value is stored.
	 */
	private Boolean Modifiable;
	private String NSName;
	private Collection<String> OriginURI;
	/**
	 * HasInOut, HasInput and HasOutput each hold one RegistryBean, so setting one replaces any
	 * earlier entry rather than adding to it. Deploy_On and IS_Complex_Document_Element below are
	 * collections instead.
	 */
	private RegistryBean HasInOut;
	private RegistryBean HasInput;
	private RegistryBean HasOutput;
	private Collection<RegistryBean> Deploy_On;
	private Collection<RegistryBean> IS_Complex_Document_Element;
	/**
	 * Schema_File is a single ExternalLink while Documentation holds many. The string URLs in
	 * DocumentationURL are kept apart from these link objects, and no code here keeps the two in
	 * sync.
	 */
	private ExternalLink Schema_File;
	private Collection<ExternalLink> Documentation;
	private Concept Reusable_State;
	private Concept Publish_Status;
	/**
	 * Type_of_IS_TypeDef and Product are collections of Concept, so each can hold several values,
	 * unlike the single Reusable_State and Publish_Status concepts.
	 */
	private Collection<Concept> Type_of_IS_TypeDef;
	private Collection<Concept> Product;
	
	
	@Override
	public String getNamespace() {
		return Namespace;
	}
	
	/**
	 * The parameter shares the field's exact name, so this. is what reaches the field. Without it
	 * the assignment would only rewrite the parameter.
	 */
	@Override
	public void setNamespace(String Namespace) {
		this.Namespace = Namespace;
	}
	
	@Override
	public String getVCSLocation() {
		return VCSLocation;
	}
	
	@Override
	public void setVCSLocation(String VCSLocation) {
		this.VCSLocation = VCSLocation;
	}
	
	@Override
	public Collection<String> getDocumentationURL() {
		return DocumentationURL;
	}
	
	/**
	 * Keeps the caller's collection object itself, so later changes to it on either side are seen
	 * through getDocumentationURL. Passing null makes the getter return null, not an empty
	 * collection.
	 */
	@Override
	public void setDocumentationURL(Collection<String> DocumentationURL) {
		this.DocumentationURL = DocumentationURL;
	}
	
	@Override
	public String getSchemaDomain() {
		return SchemaDomain;
	}
	
	@Override
	public void setSchemaDomain(String SchemaDomain) {
		this.SchemaDomain = SchemaDomain;
	}
	
	@Override
	public String getDigest() {
		return Digest;
	}
	
	@Override
	public void setDigest(String Digest) {
		this.Digest = Digest;
	}
	
	@Override
	public String getHasURI() {
		return HasURI;
	}
	
	@Override
	public void setHasURI(String HasURI) {
		this.HasURI = HasURI;
	}
	
	@Override
	public Boolean getModifiable() {
		return Modifiable;
	}
	
	@Override
	public void setModifiable(Boolean Modifiable) {
		this.Modifiable = Modifiable;
	}
	
	@Override
	public String getNSName() {
		return NSName;
	}
	
	@Override
	public void setNSName(String NSName) {
		this.NSName = NSName;
	}
	
	@Override
	public Collection<String> getOriginURI() {
		return OriginURI;
	}
	
	@Override
	public void setOriginURI(Collection<String> OriginURI) {
		this.OriginURI = OriginURI;
	}
	
	@Override
	public RegistryBean getHasInOut() {
		return HasInOut;
	}
	
	@Override
	public void setHasInOut(RegistryBean HasInOut) {
		this.HasInOut = HasInOut;
	}
	
	@Override
	public RegistryBean getHasInput() {
		return HasInput;
	}
	
	@Override
	public void setHasInput(RegistryBean HasInput) {
		this.HasInput = HasInput;
	}
	
	@Override
	public RegistryBean getHasOutput() {
		return HasOutput;
	}
	
	@Override
	public void setHasOutput(RegistryBean HasOutput) {
		this.HasOutput = HasOutput;
	}
	
	@Override
	public Collection<RegistryBean> getDeploy_On() {
		return Deploy_On;
	}
	
	@Override
	public void setDeploy_On(Collection<RegistryBean> Deploy_On) {
		this.Deploy_On = Deploy_On;
	}
	
	@Override
	public Collection<RegistryBean> getIS_Complex_Document_Element() {
		return IS_Complex_Document_Element;
	}
	
	@Override
	public void setIS_Complex_Document_Element(Collection<RegistryBean> IS_Complex_Document_Element) {
		this.IS_Complex_Document_Element = IS_Complex_Document_Element;
	}
	
	@Override
	public ExternalLink getSchema_File() {
		return Schema_File;
	}
	
	@Override
	public void setSchema_File(ExternalLink Schema_File) {
		this.Schema_File = Schema_File;
	}
	
	@Override
	public Collection<ExternalLink> getDocumentation() {
		return Documentation;
	}
	
	@Override
	public void setDocumentation(Collection<ExternalLink> Documentation) {
		this.Documentation = Documentation;
	}
	
	@Override
	public Concept getReusable_State() {
		return Reusable_State;
	}
	
	@Override
	public void setReusable_State(Concept Reusable_State) {
		this.Reusable_State = Reusable_State;
	}
	
	@Override
	public Concept getPublish_Status() {
		return Publish_Status;
	}
	
	@Override
	public void setPublish_Status(Concept Publish_Status) {
		this.Publish_Status = Publish_Status;
	}
	
	@Override
	public Collection<Concept> getType_of_IS_TypeDef() {
		return Type_of_IS_TypeDef;
	}
	
	@Override
	public void setType_of_IS_TypeDef(Collection<Concept> Type_of_IS_TypeDef) {
		this.Type_of_IS_TypeDef = Type_of_IS_TypeDef;
	}
	
	@Override
	public Collection<Concept> getProduct() {
		return Product;
	}
	
	@Override
	public void setProduct(Collection<Concept> Product) {
		this.Product = Product;
	}
	
}
