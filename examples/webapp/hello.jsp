<%@ page contentType="text/plain; charset=UTF-8" %>
<jsp:useBean id="greeter" class="example.GreetingBean" scope="request"/>
<jsp:setProperty name="greeter" property="name" param="name"/>
JSP says: ${greeter.greeting}, request ${pageContext.request.requestURI}
