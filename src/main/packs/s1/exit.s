H山洞
M/s2.pak
6/enter2.s
