M/s1.pak
6/enter.s
