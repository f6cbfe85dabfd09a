// Run by PreviewBrowser after "var spans=[...];": each entry is "index;IDC=..&IDD=..;name", index
// being the position of an editable span among the page's spans. Each such span gets a link that
// the browser hands back to the program as atoms.edit?IDC=..&IDD=.. to edit it.
(function() {
	var all = document.getElementsByTagName("span");
	for (var i = 0; i < spans.length; i++) {
		var parts = spans[i].split(";");
		var span = all[parseInt(parts[0], 10)];
		if (!span) continue;
		var link = document.createElement("a");
		link.href = "atoms.edit?" + parts[1];
		link.title = parts.length > 2 ? parts[2] : parts[1];
		link.appendChild(document.createTextNode("\u270e"));
		link.style.cssText = "margin-left:2px;text-decoration:none;color:#c00;";
		span.appendChild(link);
	}
})();
