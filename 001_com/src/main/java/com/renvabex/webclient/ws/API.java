/*
 * Turns an XML description of a function call into the string array of that function's input
 * fields. A JAXB context and unmarshaller for PlexFunction, Variable, Field and Event are built
 * once when the class loads, and loadFromXML parses a stream with them. PlexFunctionToStringArray
 * creates the input-group class named after the function and copies each matching field value from
 * the PlexFunction into it. It then flattens every field of that group into strings.
 */
package com.renvabex.webclient.ws;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;
import GarriLia.ObRTTypes.ObField;

import com.renvabex.webclient.javax.xml.bind.JAXBContext;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.ws.jaxme.impl.JAXBContextImpl;

public class API {
	
	private static JAXBContext ctx;
	private static Unmarshaller unm;

	private static final String OB_FNC = "_ObFnc";

	private static final String OB_IN = "_ObIn";

	private static final String OB_OUT = "_ObOut";

	static{
		// A JAXB failure here becomes a RuntimeException, so the class fails to initialize and no
		// method can be used.
		try {
			ctx = JAXBContext.newInstance(new Class[]{PlexFunction.class, Variable.class,
					Field.class, Event.class});
			unm = ctx.createUnmarshaller();
		}catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object loadFromXML(final InputStream in){
		// The one unmarshaller is not thread-safe, so requests use it one at a time.
		try {
			synchronized (unm) {
				return unm.unmarshal(in);
			}
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	public static JAXBContextImpl getContext(){
		return ctx;
	}
	
	public static String[] PlexFunctionToStringArray(String p, final PlexFunction plexFunction){
		// Example: package a.b and impl name Fn give p = a.b.Fn, prefix Fn_ and input class
		// a.b.Fn_ObIn.
		if(p == null){
			p = plexFunction.getPackage() + "." + plexFunction.getImplName();
		}
		
		// With no dot, dot is -1 and the whole of p becomes the prefix.
		final int dot = p.lastIndexOf('.');
		final String prefix  = p.substring(dot+1)+"_";
		
		// A failure to find or instantiate the class, a failed cast, or any error while copying is
		// rethrown as a RuntimeException.
		try {
			ObVariableGroupX pIn = (ObVariableGroupX) Class.forName( p + OB_IN ).newInstance();
			setInputParms( plexFunction.getInputVariables(), pIn, prefix);
			return marshalInputs( pIn );
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	
	
	private static void setInputParms(final List<Variable> vars, final ObVariableGroupX pIn, final String prefix ) {
		for (Variable variable : vars) {
			// The occurrence is 0 unless getOccurance returns one; a NullPointerException from it
			// also leaves 0.
			int occurance = 0;
			try{
				occurance = variable.getOccurance();
			} catch(NullPointerException npe){
				// no occurrence given, use the first
			}
			
			final String variableName = prefix+variable.getName();
			final Object o = pIn.m_variablegroup_valiables.get(variableName);
			// A variable is skipped with no error if it has no group entry or its occurrence is
			// past the array end; a field is skipped if it has no matching ObField.
			if(null != o){
				final ObVariableX[] obVars = castToObVarAry(o);
				
				if(occurance < obVars.length){
					for(Field field : variable.getField()){
						final ObField obfield = obVars[occurance].getField(field.getName());
						if(null != obfield){
							obfield.assign( new ObCharFld( field.getValue() ));							
						}
					}
				}
			}
			
		}
	}
	
	
	
	private static ObVariableX[] castToObVarAry(final Object object) {
		final ObVariableX[] ret;
		
		// A group entry holds either an array or a single ObVariableX, and a single one is wrapped
		// in a one-element array so callers can always index it.
		if(object instanceof ObVariableX[]){
			ret = (ObVariableX[]) object;
		} else {
			ret = new ObVariableX[1];
			ret[0] = (ObVariableX) object;
		}		
		return ret;
	}
	
	
	private static String[] marshalInputs(final ObVariableGroupX vg){
		final String[] ary;
		// The array is sized by countFields(), and its order follows the key iteration order of
		// the group and field maps.
		ary = new String[ vg.countFields() ];
		
		int i = 0;
		for(Iterator<String> iter = vg.m_variablegroup_valiables.keySet().iterator(); iter.hasNext(); ){
			final ObVariableX[] iv = castToObVarAry(vg.m_variablegroup_valiables.get(iter.next()));
			for(int x = 0; x < iv.length; x++){
				for(Iterator<String> iter2 = iv[x].m_variable_fields.keySet().iterator(); iter2.hasNext(); ){
					ary[i++] = iv[x].m_variable_fields.get(iter2.next()).toString();
				}
			}
		}
		return ary;
	}

	
	
}
