core.adjustHeight = function() {};
