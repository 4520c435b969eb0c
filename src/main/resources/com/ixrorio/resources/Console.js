/*
 * Checkpoint dialog of the recorder. window.AddCheckPoint is the recorder's Java object and
 * CavCP.jQuery its own jQuery with jQuery UI. The ids start with "cavisson_element_" so that the
 * recorder does not record the dialog itself.
 */
function doOpenModal() {
	var $ = CavCP.jQuery;
	window.AddCheckPoint.openModal();
	var dialog = $('#cavisson_element_checkpoint_dialog');
	if (dialog.length == 0) {
		dialog = $('<div id="cavisson_element_checkpoint_dialog" title="Add CheckPoint">'
			+ '<label id="cavisson_element_checkpoint_label" for="cavisson_element_checkpoint_text">Text to check on this page:</label>'
			+ '<input type="text" id="cavisson_element_checkpoint_text"/></div>').appendTo('body');
	}
	// The text selected on the page, if any, is offered.
	$('#cavisson_element_checkpoint_text').val(window.getSelection ? String(window.getSelection()).trim() : '');
	dialog.dialog({
		modal: true,
		width: 420,
		dialogClass: 'cavisson_element_dialog',
		buttons: [{
			id: 'cavisson_element_checkpoint_add',
			text: 'Add',
			click: function () {
				var text = $('#cavisson_element_checkpoint_text').val();
				if (text) {
					window.AddCheckPoint.addCheckPoint(text);
				}
				$(this).dialog('close');
			}
		}, {
			id: 'cavisson_element_checkpoint_cancel',
			text: 'Cancel',
			click: function () {
				$(this).dialog('close');
			}
		}],
		close: function () {
			window.AddCheckPoint.closeModal();
		}
	});
}
