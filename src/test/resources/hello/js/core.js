var core = {};
