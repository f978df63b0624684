package t2

abstract class a_2
