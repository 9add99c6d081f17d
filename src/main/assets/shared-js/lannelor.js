// Lannelor: the page's side of the reader. Once a page has loaded, the reader calls
// Lannelor.init(options) and then sets Lannelor.options.viewWidth and viewHeight.
var Lannelor = {

	options: {},

	init: function(options) {
		Lannelor.options = options;
	}
};
