/*
 * Recognises jsp:useBean in the empty form ending in /> and in the body form ending in > …
 * </jsp:useBean>, and turns each element into generators registered with the CodeGenerator. During
 * the class declaration phase, a BeanGenerator checks the attributes and records the bean in the
 * shared BeanCache. During the service method phase, it writes Java that looks the bean up in its
 * scope under a lock, creates and stores it when absent, and opens an if block for a newly created
 * bean. A BeanEndGenerator, queued after any body, writes the brace that closes that block.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.WebProperties;
import jeus.util.ErrorMsgManager;

/** 
 * 
 * A Parser for the jsp:useBean tag.
 * 
 */
final class BeanParser extends Parser {

    private static final String OPEN_BEAN="<jsp:useBean";
    private static final String CLOSE_BEAN="/>";
    private static final String CLOSE_BEAN_2="</jsp:useBean";
    private static final String CLOSE_BEAN_3=">";
    private static final String[] validAttributes =
        { "id", "scope", "class", "type", "beanName" };
    
    /**
     * Handed to parser.parse for a useBean body; it holds one ParamParser built with true.
     */
    public static final Vector DISABLE_PARAM=new Vector();
    
    static {
        DISABLE_PARAM.add(new ParamParser( true ));
    }
    
    /**
     * Controls how this tag's attributes are read: only beanName may be a runtime expression,
     * scripting is allowed for every attribute, and none is a fragment.
     */
    private class UseBeanJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
        public boolean isRTExprAttribute( String attrname ) {
            return attrname.equals( "beanName" );
        }

        public boolean isEnableScript( String attrname ) {
            return true;
        };

        public boolean isJspFragment( String attrname ) {
            return false;
        };
    }
    
    public boolean accept(
        CodeGenerator gen,
        JspReader in,
        JspParser parser,
        JspXmlViewer doc,
        Parser root) throws JspEngineException
    {
        // A null viewer marks a JSP document, so doc.addBean is called only when isJspDocument is
        // false.
        boolean isJspDocument = (doc==null);
        
		// Returns false without consuming input when the text does not start with the useBean
		// opening.
		if ( in.matches(OPEN_BEAN)) {  
            Mark start = in.mark();
			in.advance(OPEN_BEAN.length());
			
			Hashtable attrs = in.parseTagAttributesBean();
			JspParser.checkAttributes("useBean",attrs.keys(),validAttributes); 
			in.skipSpaces();
			if ( in.matches(CLOSE_BEAN) ) {
				in.advance( CLOSE_BEAN.length() );
				Mark stop = in.mark();
				BeanCache beanInfo = gen.getBeanCache();
				boolean genSessionVariable = gen.getGenSessionVariable();
                
                parser.flushCharData();
				// The generator keeps a reference to attrs, so the class that checkBeanImport
				// resolves and setClassName stores is seen when the generator later runs.
				Generator gen_tmp =
					new BeanGenerator(attrs,beanInfo,genSessionVariable,start,stop,isJspDocument,gen);
				gen.addGenerator(gen_tmp, "ClassDeclarationPhase");
				gen.addGenerator(gen_tmp, "ServiceMethodPhase");
                
                ((BeanGenerator)gen_tmp).setClassName( gen.checkBeanImport( ((BeanGenerator)gen_tmp).getClassName() ) );
                
                parser.flushCharData();
                if( !isJspDocument )
                    doc.addBean(in,start, stop);
                // For the empty form this is queued at once, so the if block for a just-created
                // bean closes with nothing inside.
                Generator gen2 = new BeanEndGenerator(start,stop);
                gen.addGenerator(gen2,"ServiceMethodPhase");
				
            } else if ( in.matches(CLOSE_BEAN_3) ) {
                
                in.advance(CLOSE_BEAN_3.length() );
                Mark stop = in.mark();

                UseBeanJspAttributeInfo rtmap=new UseBeanJspAttributeInfo();
            
                // The loop walks a clone because the original table is cleared and refilled inside
                // it; each value becomes a StringAttribute that is flagged as a runtime expression
                // only for beanName.
                Hashtable  attrs2=(Hashtable)attrs.clone();
                attrs.clear(); //re-initialize
                Enumeration attrNames=attrs2.keys();
                while( attrNames.hasMoreElements() ) {
                    String name=(String)attrNames.nextElement();
                    String value=(String)attrs2.get(name);                    
                    StringAttribute attr=new StringAttribute(name,
                                                             value,
                                                             null,
                                                             false,
                                                             false,
                                                             rtmap.isRTExprAttribute(name));                    
                    attrs.put(name,attr);                                
                }                                                 

                // Each jsp:attribute child replaces any plain attribute of the same name, so a
                // child beanName overrides one given in the start tag.
                Attribute jspAttribute=null;
                while ( ( jspAttribute=(JspattributeParser.parse(
                                            doc,in,parser,gen,this,rtmap)) )!=null ) {
                    attrs.put(jspAttribute.attributeName,jspAttribute );
                }                                                      
                                
                
                BeanCache beanInfo = gen.getBeanCache();
				
				boolean genSessionVariable = gen.getGenSessionVariable();
                
                parser.flushCharData();
				
                Generator gen_tmp =
					new BeanGenerator(attrs,beanInfo,genSessionVariable,start,stop,isJspDocument,gen);
				gen.addGenerator(gen_tmp,"ClassDeclarationPhase");
				gen.addGenerator(gen_tmp,"ServiceMethodPhase");
                
                ((BeanGenerator)gen_tmp).setClassName( gen.checkBeanImport( ((BeanGenerator)gen_tmp).getClassName() ) );
                
                // The body is parsed up to the closing tag; in.size must be the same before and
                // after, otherwise a parse error is thrown.
                int oldSize=in.size;
                parser.parse(this, CLOSE_BEAN_2,null,DISABLE_PARAM,true);

                if( oldSize!=in.size ) 
                    throw new JspParseException( ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5520) );

                // The end tag must be </jsp:useBean, then optional spaces, then >. Any other text
                // here, or a start tag ending in neither /> nor >, fails with the same message.
                if ( in.matches(CLOSE_BEAN_2) ) {
                    in.advance( CLOSE_BEAN_2.length() );
                    in.skipSpaces();
                    if( in.matches(CLOSE_BEAN_3) ) {
                        in.advance( CLOSE_BEAN_3.length() );
                    } else {                    
                        throw new JspParseException( in.mark(),
                                                     ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5519)  );                                                
                    }
                    parser.flushCharData();
                    Mark stop2 = in.mark();
                    // The viewer records the whole element, from the start tag to just past the
                    // end tag.
                    if( !isJspDocument )
                        doc.addBean(in,start, stop2);
                    // Queued only after the body's generators, so the body code sits inside the if
                    // block for a newly created bean.
                    Generator gen2 = new BeanEndGenerator(start,stop);
                    gen.addGenerator(gen2,"ServiceMethodPhase");                    
                } else {                    
                    throw new JspParseException( in.mark(),
                                                 ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5519)  );                    
                }
			} else {
                throw new JspParseException( in.mark(),
                                             ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5519)  );                
            }
			
			return true;
		}

		return false;
	}
	
	
	/**
	 * attrs holds plain values, StringAttributes, or other Attribute objects from jsp:attribute
	 * children.
	 */
	class BeanGenerator extends Generator {
		private Hashtable attrs;
		private BeanCache beanInfo;
        private boolean genSession;
        private boolean isJspDocument;
        private CodeGenerator codeGen;

		public BeanGenerator(
			Hashtable attrs,
			BeanCache beanInfo,
			boolean genSession,
			Mark start,
			Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
				this.start = start;
				this.stop = stop;
				this.attrs = attrs;
				this.beanInfo = beanInfo;
				this.genSession = genSession;
                this.isJspDocument = isJspDocument;
                this.codeGen=codeGen;
		}

		/**
		 * The class declaration phase only checks and registers the bean, and the service method
		 * phase writes the code. Any other phase does nothing, and true is returned in every case.
		 */
		public boolean generate(ServletWriter out, String phase) throws JspEngineException {
			if ("ClassDeclarationPhase".equals(phase)) {
                checkSyntax(out);
			} else if ("ServiceMethodPhase".equals(phase)) {
                generateMethod(out);
			}
			return true;
		}

        /**
         * A null result from the import check leaves the stored class unchanged.
         */
        public void setClassName( String v ) {
            if( v!=null )
                attrs.put("class", v);
        };
        public String getClassName() throws JspEngineException {
            return getStringAttribute( "class" );
        };
        
        /**
         * Rules, in order: id is required; class or type is required; a repeated id fails only
         * when J2EE compatibility is on; session scope fails when session variables are not
         * generated; class and beanName may not both be set. The bean is then cached under class,
         * or under type when class is absent. The scope must be exactly page, request, session or
         * application, and null counts as page.
         */
        public void checkSyntax( ServletWriter out ) throws JspEngineException {
            String name = getStringAttribute("id");
            String scope = getStringAttribute("scope");
            String clsname = getStringAttribute("class");
            String type = getStringAttribute("type");
            Object  beanName = getAttribute("beanName");
            if (name == null)
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5521));
            
            if (clsname == null && type == null)
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5522,name));
            
            if( beanInfo.checkVariable(name) && 
                    WebProperties.J2EE_COMPATIBLE.value.booleanValue() ) 
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5523,new String[]{name}));
                
            if (scope != null && scope.equalsIgnoreCase("session") && genSession == false)
                throw new JspEngineException( ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5524,new String[]{name}));
            
            if ( clsname!=null && beanName!=null )
                throw new JspEngineException( ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5525,new String[]{name}));
            
            if ( clsname==null) clsname=type;            
            
            if (scope == null || scope.equals("page"))
                beanInfo.addBean(name,clsname,"page");
            else
                if (scope.equals("request"))
                    beanInfo.addBean(name,clsname,"request");
                else
                    if (scope.equals("session"))
                        beanInfo.addBean(name,clsname,"session");
                    else
                        if (scope.equals("application"))
                            beanInfo.addBean(name,clsname,"application");
                        else
                            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5526,new String[]{name,scope}));
        };
        
		/**
		 * For id cart, class shop.Cart and scope session, the output is roughly: shop.Cart cart =
		 * null; boolean _cart_bean_just_created = false; synchronized (session) { cart=(shop.Cart)
		 * pageContext.getAttribute("cart",PageContext.SESSION_SCOPE); if ( cart == null ) {
		 * …create and setAttribute… } } if(_cart_bean_just_created) {. The last block is left open
		 * for BeanEndGenerator.
		 */
		public void generateMethod(ServletWriter out) throws JspEngineException {
			String name = getStringAttribute("id");
            String varname = name;              
			String scope = getStringAttribute("scope");
			String clsname = getStringAttribute("class");
			String type = getStringAttribute("type");            
			Object  beanName = getAttribute("beanName");
                    
			// The declared variable and the cast use type when it is given, otherwise class.
			if (type == null)
				type = clsname;
            
			String objectName = null;
			String scopeName = null;
			if (scope == null || scope.equals("page")) {
				objectName = "pageContext";
				scopeName = "PageContext.PAGE_SCOPE";
			} else if (scope.equals("request")) {
				objectName = "request";
				scopeName = "PageContext.REQUEST_SCOPE";
			} else if (scope.equals("session")) {
				objectName = "session";
				scopeName = "PageContext.SESSION_SCOPE";
			} else if (scope.equals("application")) {
				objectName = "application";
				scopeName = "PageContext.APPLICATION_SCOPE";
			}
			declareBean(out, type, varname);
			// Lookup and creation share one synchronized block on the scope object; a second
			// request entering it finds the bean already stored by setAttribute.
			lock(out, objectName);
			locateBean(out, type, varname, name, scopeName);
			createBean(out, varname, clsname, beanName, name, type, scopeName);
			unlock(out);
			generateInit(out, varname);
		}

		private void declareBean(ServletWriter out, String type, String varname) {
			out.println(type + " " + varname + " = null;");
			// This flag name is built from varname, while createBean builds it from id; both hold
			// the id, so the names match.
			out.println("boolean " + "_" + varname + "_bean_just_created = false;");
		}

		private void lock(ServletWriter out, String scope) {
			out.println("synchronized (" + scope + ") {");
			out.pushIndent();
		}

		private void locateBean(
			ServletWriter out,
			String type,
			String varname,
			String name,
			String scope) {
				out.println(varname + "="
                            + "(" + type + ")");				
                out.println("pageContext.getAttribute("
						+ ServletWriter.quoteString(name) + "," + scope + ");");
		}

		private void createBean(
			ServletWriter out,
			String varname,
			String clsname,
			Object beanName,
			String name,
			String type,
			String scope) throws JspEngineException {
				// With only type given there is nothing to instantiate, so the generated code
				// throws InstantiationException when the bean is not already in scope.
				if (clsname == null && beanName==null) {					
					out.println("if (" + varname + "  == null) ");
					out.println(" throw new java.lang.InstantiationException (\"bean " + varname + "  not found within scope \"); ");
				} else {
					out.println("if ( " + varname + " == null ) {");
					out.pushIndent();
					
					out.println("_" + name + "_bean_just_created" + " = true;");
					
					generateBeanCreate(out,varname,clsname,beanName,type);
											
					out.println("pageContext.setAttribute("
												+ ServletWriter.quoteString(name)
												+ ", "
												+ varname
												+ ", "
												+ scope
												+ ");");
					out.popIndent();
					out.println("}");
				} 
		}

		/**
		 * beanValue may be a String, a StringAttribute, or another attribute object treated as a
		 * JspAttribute. For a JspAttribute, generate writes code that holds its value in a
		 * variable, and that variable's name becomes the expression passed to instantiate.
		 */
		protected void generateBeanCreate(ServletWriter out, String varname,String clsname, Object beanValue,String type) throws JspEngineException {
			String beanName = null;
            boolean beanNameIsExpr = false;
            if( beanValue!=null ) {
                if( beanValue instanceof String ) 
                    beanName = (String)beanValue;
                else if( beanValue instanceof StringAttribute )
                    beanName = ((StringAttribute)beanValue).getAttributeValue();
                else {
                    JspAttribute attr=(JspAttribute)beanValue;
                    attr.generate( out, codeGen, CodeGenerator.getPageContextName( parent ), null);
                    beanName = attr.variableName;                    
                    beanNameIsExpr = true;
                }                
            }            
            // A value written in expression syntax is unwrapped to its Java expression and then
            // inserted unquoted, like the generated variable.
            if ( beanName!=null && JspUtil.isExpression( beanName, isJspDocument ) ) {
                beanName = JspUtil.getExpr( beanName, isJspDocument);
                beanNameIsExpr = true;
            }

            
            // The cast target is class when present, otherwise type; a beanName, when set,
            // replaces class as the argument to instantiate.
            String convert = (clsname == null) ? type : clsname;
            
            if ( beanName!=null )
                clsname = beanName;
										
			out.println("try {");
			out.pushIndent();
            // Example: beanName pkg.Foo with type Foo emits x = (Foo)
            // java.beans.Beans.instantiate(this.getClass().getClassLoader(), "pkg.Foo"); an
            // expression such as n is emitted bare as …, n);.
            if( beanNameIsExpr )
                out.println(varname + " = ("
                            + convert + ") java.beans.Beans.instantiate(this.getClass().getClassLoader(), " 
                            + clsname
                            + ");");
            else
                out.println(varname + " = (" 
                            + convert +") java.beans.Beans.instantiate(this.getClass().getClassLoader(), "
                            + ServletWriter.quoteString(clsname)
                            + ");");
            out.popIndent();
			out.println("} catch (ClassNotFoundException _ex) {");
			out.pushIndent();
            if( beanNameIsExpr )
                out.println(" throw new java.lang.InstantiationException (_ex.getMessage());");
            else
				out.println(" throw new java.lang.InstantiationException (_ex.getMessage());");
			out.popIndent();
			// Any other failure becomes a ServletException whose message names the class; for an
			// expression, the name is joined in at run time.
			out.println("} catch (Exception _ex) {");
			out.pushIndent();
            if( beanNameIsExpr )
                out.println(" throw new ServletException (\"Cannot create bean of class \" + " + clsname + ", _ex);");
            else
                out.println(" throw new ServletException (\"Cannot create bean of class \" + \""
                            + clsname
                            + "\", _ex);");
			out.popIndent();
			out.println("}");
		}

		private void unlock(ServletWriter out) {
			out.popIndent();
			out.println("} ");
		}

		/**
		 * The brace stays open here; BeanEndGenerator's output closes it.
		 */
		private void generateInit(ServletWriter out, String name) {
			out.println("if(" + "_" + name + "_bean_just_created) {");
		}

		/**
		 * Returns null for a missing attribute, and throws for any value that is neither a String
		 * nor a StringAttribute.
		 */
		public String getStringAttribute( String attrName) throws JspEngineException{
            
			Object obj = this.getAttribute(attrName);
			if (obj == null)
				return (null);
            
			else if (obj instanceof String)
				return ((String)obj);
			else if(obj instanceof StringAttribute)
				return ((StringAttribute)obj).getAttributeValue();
			else {
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5677,attrName));
			}
		}

		public Object getAttribute (String name) { 			
			if (attrs == null) {
				return (null);
			}
			Object obj = attrs.get(name);
			return (obj);
		}
	}

	/**
	 * A Generator which generate code that ends the bean block
	 */
	class BeanEndGenerator extends Generator {
		public BeanEndGenerator(Mark start, Mark stop) {
			this.start = start;
			this.stop = stop;
		}

		/**
		 * The phase is ignored; the parser registers this generator only for the service method
		 * phase.
		 */
		public boolean generate(ServletWriter out, String phase) {
			out.println("}");
			return true;
		}
	}
}
