<%@ taglib uri="http://cj.com/taglib/facebook" prefix="fb" %>
<html>
<body>
<p>Open this page with ?q= and a numeric id, a profile URL or a name.</p>
<fb:url id="who">${param.q}</fb:url>
<p>Id in the page variable: <%= who %> (EL: ${who})</p>
<p>Id printed by the tag: <fb:url>${param.q}</fb:url></p>
<% if ( who.length() > 0 ) { %>
<fb:profileImage size="normal" alt="Profile picture of ${param.q}">${who}</fb:profileImage>
<% } %>
</body>
</html>
