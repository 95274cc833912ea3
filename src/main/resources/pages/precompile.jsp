<%-- Precompiles the page named by the resource parameter by requesting it with jsp_precompile. --%>
<%@ page contentType="text/plain" %><%
String resource = request.getParameter("resource");
if (resource != null) {
    pageContext.include("/" + resource.replace('\\', '/') + "?jsp_precompile=true");
    out.print("Precompiled " + resource);
}
%>
