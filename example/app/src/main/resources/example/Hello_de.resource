Greeting=Hallo
