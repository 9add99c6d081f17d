// Highlights on the reader's pages: drawhighlight marks a stored highlight, highlightsearchresult
// the hits of a search. Offsets count the characters of the body's text, its text nodes in order.

// Wraps characters start to end (end excluded) of the body's text in elements made by make();
// returns the first of them.
function wrapText(start, end, make) {
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var nodes = [];
	while (walker.nextNode()) {
		nodes.push(walker.currentNode);
	}
	var offset = 0, first = null;
	for (var i = 0; i < nodes.length; i++) {
		var node = nodes[i];
		var from = Math.max(start - offset, 0), to = Math.min(end - offset, node.length);
		offset += node.length;
		if (from < to) {
			if (to < node.length) {
				node.splitText(to);
			}
			if (from > 0) {
				node = node.splitText(from);
			}
			var mark = make();
			node.parentNode.insertBefore(mark, node);
			mark.appendChild(node);
			first = first || mark;
		}
	}
	return first;
}

// Marks a stored highlight, underlined when it has a note; a tap on it asks the reader for
// the URL highlight-<id>, and the reader shows that highlight's notes.
window.drawhighlight = function(id, colour, start, end, hasNote) {
	wrapText(start, end, function() {
		var mark = document.createElement('a');
		mark.setAttribute('href', 'highlight-' + id);
		mark.style.backgroundColor = '#' + colour;
		mark.style.color = 'inherit';
		mark.style.textDecoration = hasNote ? 'underline' : 'none';
		return mark;
	});
};

// Marks every occurrence of text, ignoring case as the search does, and scrolls to the first.
window.highlightsearchresult = function(text, colour) {
	if (!text) {
		return;
	}
	var pattern = new RegExp(text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'), 'gi');
	var bodyText = document.body.textContent, hits = [], match, first = null;
	while ((match = pattern.exec(bodyText)) !== null) {
		hits.push(match.index);
	}
	for (var i = 0; i < hits.length; i++) {
		var mark = wrapText(hits[i], hits[i] + text.length, function() {
			var span = document.createElement('span');
			span.style.backgroundColor = '#' + colour;
			return span;
		});
		first = first || mark;
	}
	if (first) {
		first.scrollIntoView();
	}
};
