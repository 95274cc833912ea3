<%@ Page Language="C#" ContentType="text/plain" %>
<%-- Precompiles the page named by the resource parameter. --%>
<%
string resource = Request.QueryString["resource"];
if (resource != null) {
    System.Web.Compilation.BuildManager.GetCompiledType("~/" + resource.Replace('\\', '/'));
    Response.Write("Precompiled " + resource);
}
%>
