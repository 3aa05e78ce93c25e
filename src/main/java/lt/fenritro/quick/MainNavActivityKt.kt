package lt.fenritro.quick
