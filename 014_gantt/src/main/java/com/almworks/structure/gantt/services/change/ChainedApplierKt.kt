package com.almworks.structure.gantt.services.change
