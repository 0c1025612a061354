/*
 * Records the declared scope string for each bean id and collects each distinct bean class name in
 * first-seen order. Later code uses it to test whether an id exists and to map that id's scope to
 * a PageContext constant.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;
import java.util.Vector;

public class BeanCache {
	private Hashtable beans = new Hashtable();

	private Vector beanClassNames = new Vector();
	
	public BeanCache() {}

	public Vector getBeanClassNames() {
		
		return beanClassNames;
		
	}
	
	public void addBean(Object beanName, Object className, String scope) {
		// Adding an id again replaces its scope; a repeated class name is not added a second time.
		beans.put(beanName, scope);
		if ( !beanClassNames.contains(className))
				beanClassNames.addElement(className);
	}

	public boolean checkVariable(Object beanName) {
		if ( beans.get(beanName) != null )
			return true;
		
		return false;
	}

	// returns the PageContext scope value: page 1, request 2, session 3, application 4
	public int checkBeanScope(String beanName) {
		
		String scope = (String)beans.get(beanName);
		if ( scope != null) {
			if ( scope.equals("page"))
				return 1;
			else if ( scope.equals("session"))
				return 3;
			else if ( scope.equals("request"))
				return 2;
			else
				if ( scope.equals("application"))
					return 4;
				else
					return -1;
		} else
			return -1;
	}
}
