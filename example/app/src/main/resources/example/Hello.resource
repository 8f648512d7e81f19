Greeting=Hello
