<%@ page contentType="text/plain; charset=UTF-8" %>
<%-- The JSP cache tag of JEUS's own JSP compiler (-Djeus.servlet.jsp.modern=false); Jasper does not know it.
     The body is run once and its output served from the cache for an hour; ?flush=true drops the entry. --%>
<%@ taglib uri="jeus/servlet/cache/resource/jeuscache.tld" prefix="jeus" %>
page: <%= System.currentTimeMillis() %>
<jeus:cache name="example" key="time" timeout="1h" scope="application" flush="${param.flush}">cached: <%= System.currentTimeMillis() %>
</jeus:cache>
